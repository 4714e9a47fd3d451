package com.rennozo.app;

import android.view.View;

class PortraitPickClickListener implements View.OnClickListener {
	final ChannelsEdit editActivity;
	PortraitPickClickListener(ChannelsEdit activity) {
		editActivity = activity;
	}
	@Override
	public void onClick(View arg0) {
		// Each click opens the image picker for a new portrait. No input is validated here.
		editActivity.startPictureLoad();
	}
}
