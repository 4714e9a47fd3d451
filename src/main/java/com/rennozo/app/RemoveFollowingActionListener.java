/*
 * Action-menu click handler that starts the user detail screen's remove-following flow, then
 * dismisses the action dialog it was built with.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class RemoveFollowingActionListener implements View.OnClickListener {
	final UserDetail userDetail;
	final ActionDialog dialog;

	RemoveFollowingActionListener(UserDetail userDetail,
			ActionDialog actionDialog) {
		this.userDetail = userDetail;
		this.dialog = actionDialog;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.startRemoveFollowing();
		this.dialog.dismiss();
	}
}
