/*
 * Handles taps on the comment list. Only taps at or past the number of loaded comments start
 * loading more, passing the tapped view.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class CommentItemClickListener implements AdapterView.OnItemClickListener {

	final CommentsToMessage owner;
	
	CommentItemClickListener(CommentsToMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Log.D()) {
			Log.d(owner.logTag, "onListItemClick");
		}
		// rows past the loaded comments are the footer row
		if (position >= owner.comments.size()) {
			owner.loadMore(view);
		}
	}
}
