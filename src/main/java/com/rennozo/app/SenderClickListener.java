package com.rennozo.app;

import android.view.View;

class SenderClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String userId;
	SenderClickListener(MessageRowFiller filler, String link) {
		owner = filler;
		userId = link;
	}
	@Override
	public void onClick(View v) {
		// The userId field is what gets passed to launchUserDetail.
		owner.launchUserDetail(userId);
	}
}
