/*
 * Handles the remove confirmation: OK deletes the channel currently chosen in the Channels
 * activity, clears that choice and sets the result code to 2048. Cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.provider.ChannelManager;
import com.rennozo.util.IDialogCallback;

class ChannelRemoveCallback implements IDialogCallback {
	final Channels owner;
	ChannelRemoveCallback(Channels channels) {
		owner = channels;
	}
	@Override
	public void onCancel() {

	}
	@Override
	public void onOk() {
		ChannelManager.deleteChannel(owner, owner.currentChannel);
		owner.currentChannel = null;
		owner.resultCode = 2048;
	}
	
}
