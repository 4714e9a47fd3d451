/*
 * Clears Search.imagePopup when the image popup is dismissed, dropping the reference to the closed
 * window.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class SearchPopupDismissListener implements PopupWindow.OnDismissListener {

	final Search search;
	
	SearchPopupDismissListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onDismiss() {
		this.search.imagePopup = null;
	}

}
