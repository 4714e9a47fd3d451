/*
 * Action-menu click handler that starts adding a notice on the user detail screen, then dismisses
 * the action dialog it was built with.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class AddNoticeActionListener implements View.OnClickListener {
	final UserDetail userDetail;
	final ActionDialog dialog;

	AddNoticeActionListener(UserDetail userDetail,
			ActionDialog actionDialog) {
		this.userDetail = userDetail;
		this.dialog = actionDialog;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.startAddNotice();
		this.dialog.dismiss();
	}
}
