/*
 * Clears the fragment's shareMenu when the popup closes, so ActionItemClickListener then ignores
 * taps.
 */
package com.rennozo.followings;

import android.widget.PopupWindow;

class ActionPopupDismissListener implements PopupWindow.OnDismissListener {
	final MessageListFragment fragment;

	ActionPopupDismissListener(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss() {
		fragment.shareMenu = null;
	}
}
