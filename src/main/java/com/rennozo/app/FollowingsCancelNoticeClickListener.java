/*
 * Click handler for an action dialog entry that calls cancelNotice on the Followings screen, then
 * dismisses the dialog.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class FollowingsCancelNoticeClickListener implements View.OnClickListener {
	final Followings followings;
	final ActionDialog dialog;
	
	FollowingsCancelNoticeClickListener(Followings followings, ActionDialog dialog) {
		this.followings = followings;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		followings.cancelNotice();
		dialog.dismiss();
	}
}
