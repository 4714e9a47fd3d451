/*
 * Click handler that forwards every click to the user detail screen's toggleBlack.
 */
package com.rennozo.app;

import android.view.View;

class ToggleBlackClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	ToggleBlackClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.toggleBlack();
	}
}
