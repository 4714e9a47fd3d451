/*
 * Binds the send-to control of the new-message screen to NewMessage, which does the work; nothing
 * is kept here.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Opens the channel selection dialog.
 */
class NewMessageSendToClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageSendToClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showChannelSelectDialog();
	}
}
