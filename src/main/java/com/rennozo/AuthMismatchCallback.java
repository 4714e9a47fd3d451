package com.rennozo;

import com.rennozo.util.IDialogCallback;

class AuthMismatchCallback implements IDialogCallback {
	final WeiboAuthListener authListener;

	AuthMismatchCallback(WeiboAuthListener authListener) {
		this.authListener = authListener;
	}

	public void onCancel() {
	}

	/**
	 * OK calls Login.openAppSettings for package "com.rennozo". Cancel does nothing.
	 */
	public void onOk() {
		this.authListener.login.openAppSettings("com.rennozo");
	}
}
