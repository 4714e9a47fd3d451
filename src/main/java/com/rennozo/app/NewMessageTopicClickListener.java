package com.rennozo.app;

import android.view.View;

/**
 * Opens the short URL dialog.
 */
class NewMessageTopicClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageTopicClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showShortUrlDialog();
	}
}
