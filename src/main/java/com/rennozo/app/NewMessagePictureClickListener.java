/*
 * Forwards each click to the compose screen's showPictureSourceDialog and does nothing else.
 */
package com.rennozo.app;

import android.view.View;

class NewMessagePictureClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessagePictureClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.showPictureSourceDialog();
	}
}
