/*
 * Handles the unfollow menu item: it calls the fragment's destroyFriendship, which starts a
 * DestroyFriendshipTask for currentUserId, then dismisses the owning action dialog.
 */
package com.rennozo.followings;

import android.view.View;

import popup.action.menu.ActionDialog;

class DestroyFriendshipClickListener implements View.OnClickListener {

    final FollowingsFragment fragment;

    final ActionDialog    actionMenu;

    DestroyFriendshipClickListener(FollowingsFragment fragment, ActionDialog actionMenu) {
        this.fragment = fragment;
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(View v) {
        fragment.destroyFriendship();
        actionMenu.dismiss();
    }

}
