/*
 * Dialog callback for the clear-input prompt: confirming empties the compose text and resets the
 * counter to the full maxLength, and cancelling changes nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class ClearInputDialogCallback implements IDialogCallback {
	
	final ClearInputClickListener listener;
	
	ClearInputDialogCallback(ClearInputClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onOk() {
		listener.message.contentInput.setText("");
		listener.message.countText.setText(String
				.valueOf(listener.message.maxLength));
	}

	@Override
	public void onCancel() {
	}
	
}
