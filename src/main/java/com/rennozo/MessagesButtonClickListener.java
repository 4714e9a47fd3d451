package com.rennozo;

import android.view.View;

class MessagesButtonClickListener implements View.OnClickListener {
	final Messages messages;
	
	MessagesButtonClickListener(Messages messages) {
		this.messages = messages;
	}
	
	/**
	 * Routes any click to Messages.stopPageLoading. The view is ignored.
	 */
	public void onClick(View v) {
		this.messages.stopPageLoading();
	}
};
