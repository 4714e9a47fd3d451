/*
 * On each click, opens the followers list of the user shown on the UserDetail screen.
 */
package com.rennozo.app;

import android.view.View;

class FollowerCountClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	FollowerCountClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.launchFollowers();
	}
}
