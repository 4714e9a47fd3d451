/*
 * Each click starts a private message from the UserDetail screen through its startPrivateMessage
 * method.
 */
package com.rennozo.app;

import android.view.View;

class PrivateMessageButtonClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	PrivateMessageButtonClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.startPrivateMessage();
	}
}
