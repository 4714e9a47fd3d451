package com.rennozo.app;

import android.view.View;

/**
 * Shows the image popup.
 */
class NewMessageSaveClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageSaveClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showImagePopup();
	}
}
