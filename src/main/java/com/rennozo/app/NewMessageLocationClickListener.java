package com.rennozo.app;

import android.view.View;

/**
 * Opens the channel selection dialog.
 */
class NewMessageLocationClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageLocationClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showChannelSelectDialog();
	}
}
