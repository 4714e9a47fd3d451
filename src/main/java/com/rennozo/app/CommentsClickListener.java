/*
 * Opens the comments screen for the url captured when the listener was built.
 */
package com.rennozo.app;

import android.view.View;

class CommentsClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String url;
	CommentsClickListener(MessageRowFiller filler, String link) {
		owner = filler;
		url = link;
	}
	@Override
	public void onClick(View v) {
		owner.openCommentsActivity(url);
	}
	
}
