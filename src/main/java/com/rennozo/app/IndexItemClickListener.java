package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the tapped row position unchanged to CommentMessage.insertEmotion.
 */
class IndexItemClickListener implements AdapterView.OnItemClickListener {

	final CommentMessage owner;
	
	IndexItemClickListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		owner.insertEmotion(position);
	}
}
