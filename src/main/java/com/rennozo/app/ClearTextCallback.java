/*
 * Dialog callback that empties the owner's content box on cancel, and does nothing on OK.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class ClearTextCallback implements IDialogCallback {

	final CommentMessage owner;

	ClearTextCallback(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onCancel() {
		owner.contentEditText.setText("");
	}

	@Override
	public void onOk() {
	}

}
