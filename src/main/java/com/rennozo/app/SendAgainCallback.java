/*
 * Answers a NewMessage dialog: OK calls startSendTask again, while cancel does nothing here.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

/**
 * Starts the send task on OK.
 */
class SendAgainCallback implements IDialogCallback {
	
	final NewMessage message;
	
	SendAgainCallback(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onOk() {
		message.startSendTask();
	}

	@Override
	public void onCancel() {
	}
	
}
