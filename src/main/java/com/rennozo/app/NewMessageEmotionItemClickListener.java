/*
 * Bridges taps in the new-message screen's emotion list to NewMessage.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * Inserts the emotion at the tapped position.
 */
class NewMessageEmotionItemClickListener implements AdapterView.OnItemClickListener {
	
	final NewMessage message;
	
	NewMessageEmotionItemClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Only the adapter position is passed on; the row view and id are not used, so list order
		// decides the emotion.
		message.insertEmotion(position);
	}
}
