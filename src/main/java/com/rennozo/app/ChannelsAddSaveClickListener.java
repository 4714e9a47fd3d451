package com.rennozo.app;

import android.view.View;

class ChannelsAddSaveClickListener implements View.OnClickListener {
	final ChannelsAdd addActivity;
	ChannelsAddSaveClickListener(ChannelsAdd activity) {
		addActivity = activity;
	}
	@Override
	public void onClick(View arg0) {
		// Unlike the Enter key path, no blank-input check happens before saving.
		addActivity.saveChannel();
	}
}
