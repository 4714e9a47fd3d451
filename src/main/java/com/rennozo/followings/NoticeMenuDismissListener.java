/*
 * Runs when the notice action menu closes and resets the row's rail affordance to its normal
 * background, undoing the selected background set when the menu opened.
 */
package com.rennozo.followings;

import android.view.View;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

class NoticeMenuDismissListener implements PopupWindow.OnDismissListener
{
	final SpecialNoticeFragment fragment;
	final View anchorView;

	NoticeMenuDismissListener(SpecialNoticeFragment fragment, View anchorView)
	{
		this.fragment = fragment;
		this.anchorView = anchorView;
	}

	@Override
	public void onDismiss()
	{
		ImageUtils.setBackgroundResourceSafely(anchorView, R.drawable.ic_list_rail_more_normal);
	}

}
