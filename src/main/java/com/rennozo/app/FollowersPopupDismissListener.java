package com.rennozo.app;

import android.view.View;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

/**
 * Dismiss listener that puts the normal "more" background back on the view passed at construction
 * when its popup closes.
 */
class FollowersPopupDismissListener implements PopupWindow.OnDismissListener {
	final Followers followers;
	final View view;
	
	FollowersPopupDismissListener(Followers followers, View view) {
		this.followers = followers;
		this.view = view;
	}
	
	@Override
	public void onDismiss() {
		ImageUtils.setBackgroundResourceSafely(view,
				R.drawable.ic_list_rail_more_normal);
	}
}
