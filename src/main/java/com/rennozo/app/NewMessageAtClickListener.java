/*
 * Forwards each click to the compose screen's startAtgroups, which holds all of the behavior.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Opens the @-group picker.
 */
class NewMessageAtClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageAtClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.startAtgroups();
	}
}
