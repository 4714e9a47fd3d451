package com.rennozo;

import android.view.View;

class MessagesScrollTopClickListener implements View.OnClickListener {
	final Messages messages;
	
	MessagesScrollTopClickListener(Messages messages) {
		this.messages = messages;
	}
	
	/**
	 * Routes any click to Messages.scrollToTop. The view is ignored.
	 */
	public void onClick(View v) {
		this.messages.scrollToTop();
	}
};
