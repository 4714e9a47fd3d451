package com.rennozo.app;

import android.view.View;

class RepostCountClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String repostText;
	RepostCountClickListener(MessageRowFiller filler, String link) {
		owner = filler;
		repostText = link;
	}
	@Override
	public void onClick(View v) {
		// Reposts the current message with the stored repostText as its content.
		owner.host.launchRepostWithContent(owner.messageId, repostText);
	}
	
}
