package com.rennozo;

import android.view.View;

class MessagesUnreadClickListener implements View.OnClickListener {
	final Messages messages;

	MessagesUnreadClickListener(Messages messages) {
		this.messages = messages;
	}

	/**
	 * Routes any click to Messages.toggleUnread. The view is ignored.
	 */
	public void onClick(View v) {
		this.messages.toggleUnread();
	}
}
