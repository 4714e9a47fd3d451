/*
 * Restores a row's grip view to its normal drawable when the action popup closes, undoing the
 * selected drawable that FollowingsFragment.showActionMenu sets before the menu is shown.
 */
package com.rennozo.followings;

import android.view.View;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

class ActionMenuDismissListener implements PopupWindow.OnDismissListener {

    final FollowingsFragment fragment;

    final View            gripView;

    ActionMenuDismissListener(FollowingsFragment fragment, View gripView) {
        this.fragment = fragment;
        this.gripView = gripView;
    }

    @Override
    public void onDismiss() {
        ImageUtils.setBackgroundResourceSafely(gripView, R.drawable.ic_list_rail_more_normal);
    }
}
