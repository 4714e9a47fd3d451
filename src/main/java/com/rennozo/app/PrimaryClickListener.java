/*
 * Inserts a topic into the owner's message when clicked.
 */
package com.rennozo.app;

import android.view.View;

class PrimaryClickListener implements View.OnClickListener {

	final CommentMessage owner;
	
	PrimaryClickListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.insertTopic();
	}
}
