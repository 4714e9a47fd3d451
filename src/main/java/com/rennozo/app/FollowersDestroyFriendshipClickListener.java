/*
 * Click handler for an action dialog entry that unfollows the selected user on the Followers
 * screen, then dismisses the dialog.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class FollowersDestroyFriendshipClickListener implements View.OnClickListener {
	final Followers followers;
	final ActionDialog dialog;
	
	FollowersDestroyFriendshipClickListener(Followers followers, ActionDialog dialog) {
		this.followers = followers;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		followers.destroyFriendship();
		dialog.dismiss();
	}
}
