/*
 * Hooks a view on the new-message screen to NewMessage.startEmotion; the clicked view is not read.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Starts the emotion picker.
 */
class NewMessageEmotionClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageEmotionClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startEmotion();
	}
}
