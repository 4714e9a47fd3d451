/*
 * Click handler for an action dialog entry that opens the channel picker on the Followings screen,
 * then dismisses the dialog.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class FollowingsChannelPickerClickListener implements View.OnClickListener {
	final Followings followings;
	final ActionDialog dialog;
	
	FollowingsChannelPickerClickListener(Followings followings, ActionDialog dialog) {
		this.followings = followings;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		followings.showChannelPicker();
		dialog.dismiss();
	}
}
