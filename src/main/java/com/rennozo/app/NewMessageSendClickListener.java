/*
 * Forwards each click to the compose screen's startSend and does nothing else.
 */
package com.rennozo.app;

import android.view.View;

class NewMessageSendClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageSendClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startSend();
	}
}
