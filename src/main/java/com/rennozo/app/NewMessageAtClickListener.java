package com.rennozo.app;

import android.view.View;

/**
 * Opens the picture source dialog.
 */
class NewMessageAtClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageAtClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showPictureSourceDialog();
	}
}
