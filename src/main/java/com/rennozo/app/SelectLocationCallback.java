package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

/**
 * Starts the send task on OK.
 */
class SelectLocationCallback implements IDialogCallback {
	
	final NewMessage message;
	
	SelectLocationCallback(NewMessage message) {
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
