/*
 * Clears Search.quickAction when the popup closes, so ActionItemClickListener ignores taps until a
 * new quick action is set.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class QuickActionDismissListener implements PopupWindow.OnDismissListener {

	final Search search;
	
	QuickActionDismissListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onDismiss() {
		this.search.quickAction = null;
	}

}
