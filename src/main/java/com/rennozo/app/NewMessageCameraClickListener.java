package com.rennozo.app;

import android.view.View;

/**
 * Starts the emotion picker.
 */
class NewMessageCameraClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageCameraClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startEmotion();
	}
}
