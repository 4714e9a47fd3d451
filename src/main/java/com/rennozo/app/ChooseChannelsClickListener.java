/*
 * Click handler that opens the user detail screen's channel choice; unlike the action-menu
 * variant, it dismisses nothing.
 */
package com.rennozo.app;

import android.view.View;

class ChooseChannelsClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	ChooseChannelsClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.chooseChannels();
	}
}
