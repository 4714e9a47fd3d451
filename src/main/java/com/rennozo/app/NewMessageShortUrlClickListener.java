/*
 * Binds a view on the new-message screen to NewMessage.showShortUrlDialog; the clicked view is not
 * read.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Opens the short URL dialog.
 */
class NewMessageShortUrlClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageShortUrlClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showShortUrlDialog();
	}
}
