/*
 * Dialog callback: OK makes the Login screen send the activation SMS, and Cancel does nothing.
 */
package com.rennozo;

import com.rennozo.util.IDialogCallback;

class LoginDialogCallback implements IDialogCallback {
	final Login login;

	LoginDialogCallback(Login login) {
		this.login = login;
	}

	public void onCancel() {
	}

	public void onOk() {
		this.login.sendActivationSms();
	}

}
