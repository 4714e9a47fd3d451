/*
 * Clears the filler's share menu reference when the popup closes, so that a later quick action
 * click finds no menu and does nothing.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
	final MessageRowFiller owner;
	PopupDismissListener(MessageRowFiller filler) {
		owner = filler;
	}
	@Override
	public void onDismiss() {
		owner.shareMenu = null;
	}
	
}
