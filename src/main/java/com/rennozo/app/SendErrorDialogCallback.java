/*
 * Finishes the owner activity when OK is pressed in the dialog about queued sending. Cancel leaves
 * it open.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class SendErrorDialogCallback implements IDialogCallback {

	final SendCommentTask task;
	
	SendErrorDialogCallback(SendCommentTask task) {
		this.task = task;
	}

	@Override
	public void onOk() {
		task.owner.finish();
	}

	@Override
	public void onCancel() {
	}
}
