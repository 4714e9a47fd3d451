/*
 * Runs when the member action menu closes and resets the row's rail affordance to its normal
 * background, undoing the selected background set when the menu opened.
 */
package com.rennozo.followings;

import android.view.View;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

class MemberMenuDismissListener implements PopupWindow.OnDismissListener
{
	final SpecialMemberFragment fragment;
	final View anchorView;

	MemberMenuDismissListener(SpecialMemberFragment fragment, View anchorView)
	{
		this.fragment = fragment;
		this.anchorView = anchorView;
	}

	@Override
	public void onDismiss()
	{
		ImageUtils.setBackgroundResourceSafely(anchorView,
				R.drawable.ic_list_rail_more_normal);
	}

}
