/*
 * Dialog callback for choosing a channel: cancel closes the owner's channel dialog, and OK applies
 * the choice.
 */
package com.rennozo.app;

import android.text.TextUtils;

import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

class ChannelSelectCallback implements IDialogCallback {

	final CommentMessage owner;
	
	ChannelSelectCallback(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel() {
		owner.channelDialog.dismiss();
	}

	@Override
	public void onOk() {
		if (Log.D()) {
			Log.d(owner.logTag, "saveAtgroup uuid = " + owner.channelDialog.uuid);
		}
		// With no uuid selected, OK does nothing and the dialog stays open.
		if (!TextUtils.isEmpty(owner.channelDialog.uuid)) {
			owner.applySelectedChannel();
			owner.channelDialog.dismiss();
		}
	}
}
