/*
 * Asks the host to launch the repost screen for the message id captured when the listener was
 * built.
 */
package com.rennozo.app;

import android.view.View;

class OriginalRepostClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String messageId;

	OriginalRepostClickListener(MessageRowFiller filler, String str) {
		owner = filler;
		messageId = str;
	}

	@Override
	public void onClick(View v) {
		owner.host.launchRepostMessage(messageId);
	}
	
}
