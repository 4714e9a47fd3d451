/*
 * Click handler that opens the followings list through the user detail screen's launchFollowings.
 */
package com.rennozo.app;

import android.view.View;

class FollowingsClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	FollowingsClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.launchFollowings();
	}
}
