/*
 * Click handler that forwards every click to the user detail screen's startAtMessage, ignoring the
 * clicked view.
 */
package com.rennozo.app;

import android.view.View;

class AtMessageClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	AtMessageClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.startAtMessage();
	}
}
