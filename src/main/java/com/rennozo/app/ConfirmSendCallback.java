/*
 * Confirming the send prompt passes the screen's selectedChannels to loadSendObjects; cancelling
 * does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class ConfirmSendCallback implements IDialogCallback {
	
	final NewMessage message;

	ConfirmSendCallback(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onOk() {
		message.loadSendObjects(
				message.selectedChannels);

	}

	@Override
	public void onCancel() {
	}
}
