package com.rennozo;

import android.view.View;

class MessagesRefreshClickListener2 implements View.OnClickListener {
	final Messages messages;

	MessagesRefreshClickListener2(Messages messages) {
		this.messages = messages;
	}

	/**
	 * Routes any click to Messages.toggleUnread. The view is ignored.
	 */
	public void onClick(View v) {
		this.messages.toggleUnread();
	}
}
