package com.rennozo.app;

import android.view.View;

class NavigateClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String url;
	NavigateClickListener(MessageRowFiller filler, String link) {
		owner = filler;
		url = link;
	}
	@Override
	public void onClick(View v) {
		// The url field is what gets passed to launchUserDetail.
		owner.launchUserDetail(url);
	}
}
