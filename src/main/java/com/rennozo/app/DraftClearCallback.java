/*
 * Callback for the draft prompt: confirming keeps the draft untouched, and cancelling discards it.
 */
package com.rennozo.app;

import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;

class DraftClearCallback implements IDialogCallback {
	
	final NewMessage message;

	DraftClearCallback(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onOk() {
	}

	@Override
	public void onCancel() {
		// Cancelling clears the stored draft flag, removes the attached image and the text, calls
		// updateRotateButtons with false for both flags, and sets cancelLoadNew.
		CommonUtils.putConfigBoolean(message,
				"pref_draft_config", false);
		message.imageFile = null;
		message.contentInput.setText("");
		message.attachImage.setImageBitmap(null);
		message.updateRotateButtons(false, false);
		message.cancelLoadNew = true;
	}
}
