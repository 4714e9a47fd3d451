package com.rennozo.app;

import android.view.View;

/**
 * Opens the @-group picker.
 */
class NewMessagePictureClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessagePictureClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startAtgroups();
	}
}
