/*
 * When the image popup closes, the screen's reference to it is dropped so that imagePopup reads
 * null again.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class DismissClearListener implements PopupWindow.OnDismissListener {
	
	final NewMessage message;
	
	DismissClearListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onDismiss() {
		message.imagePopup = null;
	}
}
