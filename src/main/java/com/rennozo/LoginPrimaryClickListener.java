/*
 * Click handler that starts Weibo authorization on the Login screen and ignores which view was
 * clicked.
 */
package com.rennozo;

import android.view.View;

class LoginPrimaryClickListener implements View.OnClickListener {
	final Login login;

	LoginPrimaryClickListener(Login login) {
		this.login = login;
	}

	public void onClick(View v) {
		this.login.authorizeWeibo();
	}

}
