/*
 * Popup dismiss listener whose onDismiss does nothing; the stored user detail screen is never
 * used.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class DismissNoOpListener implements PopupWindow.OnDismissListener {
	final UserDetail userDetail;

	DismissNoOpListener(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	public void onDismiss() {
	}
}
