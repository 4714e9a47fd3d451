/*
 * Both OK and Cancel remove the Login screen's dialog 1001, so either button closes it the same
 * way.
 */
package com.rennozo;

import com.rennozo.util.IDialogCallback;

class LoginDialogDismissCallback implements IDialogCallback {
	final Login login;
	
	LoginDialogDismissCallback(Login login) {
		this.login = login;
	}

	public void onOk() { this.login.removeDialog(1001); }
	public void onCancel() { this.login.removeDialog(1001); }
}
