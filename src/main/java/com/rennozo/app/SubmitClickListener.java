package com.rennozo.app;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String url;
	SubmitClickListener(MessageRowFiller filler, String link) {
		owner = filler;
		url = link;
	}
	@Override
	public void onClick(View v) {
		// Reposts the current message with the stored url as its content.
		owner.host.launchRepostWithContent(owner.messageId, url);
	}
	
}
