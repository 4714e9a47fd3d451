/*
 * Click handler that opens the Login screen's register dialog; the clicked view is not used.
 */
package com.rennozo;

import android.view.View;

class LoginSecondaryClickListener implements View.OnClickListener {
	final Login login;

	LoginSecondaryClickListener(Login login) {
		this.login = login;
	}

	public void onClick(View v) {
		this.login.showRegisterDialog();
	}

}
