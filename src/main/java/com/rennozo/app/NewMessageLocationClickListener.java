/*
 * Forwards each click to the compose screen's startLocation and does nothing else.
 */
package com.rennozo.app;

import android.view.View;

class NewMessageLocationClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageLocationClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startLocation();
	}
}
