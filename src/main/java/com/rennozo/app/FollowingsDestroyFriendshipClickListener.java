/*
 * Click handler for an action dialog entry that unfollows the current user on the Followings
 * screen, then dismisses the dialog.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class FollowingsDestroyFriendshipClickListener implements View.OnClickListener {
	final Followings followings;
	final ActionDialog dialog;
	
	FollowingsDestroyFriendshipClickListener(Followings followings, ActionDialog dialog) {
		this.followings = followings;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		followings.destroyFriendship();
		dialog.dismiss();
	}
}
