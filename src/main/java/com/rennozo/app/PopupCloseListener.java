package com.rennozo.app;

import android.widget.PopupWindow;

class PopupCloseListener implements PopupWindow.OnDismissListener {

	final Search search;
	
	PopupCloseListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onDismiss() {
        // Expects floatToolbar to be set; it is released first, then the reference is dropped.
        this.search.floatToolbar.release();
        this.search.floatToolbar = null;
	}

}
