/*
 * Exit prompt callback: confirming finishes the compose activity, and cancelling leaves it open.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class ExitConfirmCallback implements IDialogCallback {
	final NewMessage message;
	
	ExitConfirmCallback(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onOk() {
		message.finish();
	}

	@Override
	public void onCancel() {
	}
	
}
