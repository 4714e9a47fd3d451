/*
 * Connects taps in the comment screen's emotion list to the CommentMessage that owns the list.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the tapped row position unchanged to CommentMessage.insertEmotion.
 */
class CommentEmotionItemClickListener implements AdapterView.OnItemClickListener {

	final CommentMessage owner;
	
	CommentEmotionItemClickListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the position picks the emotion; the row view and id are not used.
		owner.insertEmotion(position);
	}
}
