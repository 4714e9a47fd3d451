/*
 * Click handler that starts a refresh of the Followings screen.
 */
package com.rennozo.app;

import android.view.View;

class FollowingsRefreshClickListener implements View.OnClickListener {
	final Followings followings;
	
	FollowingsRefreshClickListener(Followings followings) {
		this.followings = followings;
	}
	
	@Override
	public void onClick(View v) {
		followings.startRefresh();
	}
}
