package com.rennozo.app;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
	final ChannelsEdit editActivity;
	SaveClickListener(ChannelsEdit activity) {
		editActivity = activity;
	}
	@Override
	public void onClick(View arg0) {
		// Each click rebuilds the list. No input is validated here.
		editActivity.startPictureLoad();
	}
}
