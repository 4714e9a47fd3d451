/*
 * Retries loading by calling the owner's startComment on click.
 */
package com.rennozo.app;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

	final CommentsToMessage owner;
	
	RetryClickListener(CommentsToMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.startComment();
	}
}
