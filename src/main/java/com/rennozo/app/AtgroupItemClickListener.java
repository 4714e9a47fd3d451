package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * Inserts the emotion at the tapped position.
 */
class AtgroupItemClickListener implements AdapterView.OnItemClickListener {
	
	final NewMessage message;
	
	AtgroupItemClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		message.insertEmotion(position);
	}
}
