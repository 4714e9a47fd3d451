/*
 * A click closes the emotion panel only when it is open; otherwise the click has no effect.
 */
package com.rennozo.app;

import android.view.View;

class NewMessageBackClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	NewMessageBackClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		if (message.emotionsShown) {
			message.toggleEmotions();
		}
	}
}
