package com.rennozo;

import android.view.View;

class MessagesButtonClickListener implements View.OnClickListener {
	final Messages messages;
	
	MessagesButtonClickListener(Messages messages) {
		this.messages = messages;
	}
	
	/**
	 * Routes any click to Messages.scrollToTop. The view is ignored.
	 */
	public void onClick(View v) {
		this.messages.scrollToTop();
	}
};
