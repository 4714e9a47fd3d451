package com.rennozo.app;

import android.view.View;

/**
 * Handles a tap by starting location.
 */
class NewMessageSendClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageSendClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startLocation();
	}
}
