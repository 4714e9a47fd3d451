/*
 * Lets a click on the new-message screen open NewMessage's image popup; the clicked view is
 * unused.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Shows the image popup.
 */
class NewMessageImageClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageImageClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showImagePopup();
	}
}
