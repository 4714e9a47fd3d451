package com.rennozo.app;

import android.view.View;

class OwnerStringClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String value;

	OwnerStringClickListener(MessageRowFiller filler, String str) {
		owner = filler;
		value = str;
	}

	@Override
	public void onClick(View v) {
		// Starts a repost with the stored string; the clicked view is not used.
		owner.host.launchRepostMessage(value);
	}
	
}
