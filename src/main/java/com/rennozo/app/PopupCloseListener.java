package com.rennozo.app;

import android.widget.PopupWindow;

class PopupCloseListener implements PopupWindow.OnDismissListener {

	final Search search;
	
	PopupCloseListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onDismiss() {
        // Expects floatToolbar to be set; the list moves to the message last shown, then the
        // reference is dropped.
        this.search.floatToolbar.onClose();
        this.search.floatToolbar = null;
	}

}
