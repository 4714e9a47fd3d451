/*
 * Click handler that opens the user detail screen's message list via launchMessages.
 */
package com.rennozo.app;

import android.view.View;

class MessagesClickListener implements View.OnClickListener {
	final UserDetail userDetail;

	MessagesClickListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onClick(View view) {
		this.userDetail.launchMessages();
	}
}
