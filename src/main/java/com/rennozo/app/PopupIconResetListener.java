/*
 * Restores the anchor view's normal background drawable when the popup closes.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

class PopupIconResetListener implements PopupWindow.OnDismissListener {
	final Channels owner;
	final View anchorView;
	PopupIconResetListener(Channels channels, View anchor) {
		owner = channels;
		anchorView = anchor;
	}
	@Override
	public void onDismiss() {
		ImageUtils.setBackgroundResourceSafely(anchorView, R.drawable.ic_list_rail_more_normal);
	}
	
}
