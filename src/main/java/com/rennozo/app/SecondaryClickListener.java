package com.rennozo.app;

import android.view.View;

/**
 * Forwards a click to CommentMessage.chooseChannel; nothing else happens here.
 */
class SecondaryClickListener implements View.OnClickListener {

	final CommentMessage owner;
	
	SecondaryClickListener(CommentMessage owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.chooseChannel();
	}
}
