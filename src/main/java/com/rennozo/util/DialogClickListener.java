/*
 * Forwards a dialog button click to IDialogCallback.onOk no matter which button fired it; with a
 * null callback the click does nothing.
 */
package com.rennozo.util;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final IDialogCallback callback;

	DialogClickListener(IDialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			callback.onOk();
		}
	}
}
