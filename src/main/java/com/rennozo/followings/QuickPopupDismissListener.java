/*
 * When the quick popup closes, refreshes the adapter if there is one, calls the popup's onClose,
 * and then clears fragment.quickPopup, which the fetch callbacks check before showing toasts.
 */
package com.rennozo.followings;

import android.widget.PopupWindow;

class QuickPopupDismissListener implements PopupWindow.OnDismissListener {
	final MessageListFragment fragment;

	QuickPopupDismissListener(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss() {
		if (fragment.adapter != null) {
			fragment.adapter.notifyDataSetChanged();
		}

		fragment.quickPopup.onClose();
		fragment.quickPopup = null;
	}
}
