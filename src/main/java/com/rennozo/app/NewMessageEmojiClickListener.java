package com.rennozo.app;

import android.view.View;

/**
 * Starts sending.
 */
class NewMessageEmojiClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageEmojiClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startSend();
	}
}
