/*
 * On confirmation, empties the owner's content box and resets the remaining-character counter.
 * Cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class ClearConfirmCallback implements IDialogCallback {
	
	final ClearButtonClickListener parent;
	
	ClearConfirmCallback(ClearButtonClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onOk() {
		parent.owner.contentEditText.setText("");
		// "140" matches the limit that CharCountWatcher counts against.
		parent.owner.countText.setText("140");
	}

}
