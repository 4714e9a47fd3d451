/*
 * Runs when a notice popup closes. It restores the anchor view's background to the normal "more"
 * drawable, undoing any change made while the popup was open.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.PopupWindow;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;

class NoticesPopupDismissListener implements PopupWindow.OnDismissListener {

    final Notices notices;

    final View anchorView;

    NoticesPopupDismissListener(Notices notices, View anchorView) {
        this.notices = notices;
        this.anchorView = anchorView;
    }

    @Override
    public void onDismiss() {
        ImageUtils.setBackgroundResourceSafely(anchorView, R.drawable.ic_list_rail_more_normal);
    }
}
