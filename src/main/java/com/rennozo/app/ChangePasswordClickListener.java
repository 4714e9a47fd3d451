package com.rennozo.app;

import android.view.View;

class ChangePasswordClickListener implements View.OnClickListener {
	final ChannelsChangePassword passwordActivity;
	ChangePasswordClickListener(ChannelsChangePassword activity) {
		passwordActivity = activity;
	}
	@Override
	public void onClick(View v) {
		// Each click tests and saves the typed password. No input is validated here.
		passwordActivity.savePassword();
	}
}
