/*
 * Click handler that calls Messages.startScrollMode for any click on the header.
 */
package com.rennozo;

import android.view.View;

class MessagesHeaderClickListener implements View.OnClickListener {
	final Messages messages;

	MessagesHeaderClickListener(Messages messages) {
		this.messages = messages;
	}

	public void onClick(View v) {
		messages.startScrollMode();
	}
}
