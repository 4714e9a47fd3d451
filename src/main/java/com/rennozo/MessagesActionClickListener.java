/*
 * Forwards every click to Messages.onActionClicked, so the action logic stays in Messages, not in
 * this listener.
 */
package com.rennozo;

import android.view.View;

class MessagesActionClickListener implements View.OnClickListener {
	final Messages messages;
	
	MessagesActionClickListener(Messages messages) {
		this.messages = messages;
	}
	
	public void onClick(View v) {
		this.messages.onActionClicked();
	}
};
