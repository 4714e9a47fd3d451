/*
 * Action-menu click handler that opens the user detail screen's channel choice, then dismisses the
 * action dialog it was built with.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class ChooseChannelsActionListener implements View.OnClickListener {
	final UserDetail userDetail;
	final ActionDialog dialog;

	ChooseChannelsActionListener(UserDetail userDetail,
			ActionDialog actionDialog) {
		this.userDetail = userDetail;
		this.dialog = actionDialog;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.chooseChannels();
		this.dialog.dismiss();
	}
}
