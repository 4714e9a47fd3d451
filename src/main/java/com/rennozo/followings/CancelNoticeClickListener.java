/*
 * Handles the cancel-notice menu item: it calls the fragment's cancelNotice for currentUserId,
 * which removes that user's notice and member records, then dismisses the owning action dialog.
 */
package com.rennozo.followings;

import android.view.View;

import popup.action.menu.ActionDialog;

class CancelNoticeClickListener implements View.OnClickListener {

    final FollowingsFragment fragment;

    final ActionDialog    actionMenu;

    CancelNoticeClickListener(FollowingsFragment fragment, ActionDialog actionMenu) {
        this.fragment = fragment;
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(View v) {
        fragment.cancelNotice();
        actionMenu.dismiss();
    }

}
