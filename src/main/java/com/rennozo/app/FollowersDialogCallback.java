/*
 * Dialog callback that, on OK, adds the user to the channels held in followers.selectedChannels;
 * cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class FollowersDialogCallback implements IDialogCallback {
	final Followers followers;
	
	FollowersDialogCallback(Followers followers) {
		this.followers = followers;
	}
	
	@Override
	public void onOk() {
		followers.addToChannels(followers.selectedChannels);
	}

	@Override
	public void onCancel() {
	}

}
