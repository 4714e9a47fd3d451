/*
 * Dialog callback that, on OK, adds the user to the channels in followings.selectedChannels;
 * cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class FollowingsDialogCallback implements IDialogCallback {
	final Followings followings;
	
	FollowingsDialogCallback(Followings followings) {
		this.followings = followings;
	}
	
	@Override
	public void onOk() {
		followings.addToChannels(followings.selectedChannels);
	}

	@Override
	public void onCancel() {
	}
	
}
