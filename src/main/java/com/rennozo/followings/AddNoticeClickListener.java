/*
 * Handles the add-notice menu item: it calls the fragment's addNotice for the user in
 * currentUserId, then dismisses the action dialog that holds the item.
 */
package com.rennozo.followings;

import android.view.View;

import popup.action.menu.ActionDialog;

class AddNoticeClickListener implements View.OnClickListener {

    final FollowingsFragment fragment;

    final ActionDialog    actionMenu;

    AddNoticeClickListener(FollowingsFragment fragment, ActionDialog actionMenu) {
        this.fragment = fragment;
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(View v) {
        fragment.addNotice();
        actionMenu.dismiss();
    }

}
