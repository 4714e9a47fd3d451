/*
 * Closes the emotion panel on click, but only when it is currently shown.
 */
package com.rennozo.app;

import android.view.View;

class OptionalClickListener implements View.OnClickListener {

	final CommentMessage owner;
	
	OptionalClickListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.emotionsShown) {
			owner.toggleEmotions();
		}
	}
}
