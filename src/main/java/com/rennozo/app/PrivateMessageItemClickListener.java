/*
 * Opens the action menu for a tapped message row, taking the row's UMessage from the view's tag.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.data.UMessage;

class PrivateMessageItemClickListener implements View.OnClickListener {

    final PrivateMessage privateMessage;

    PrivateMessageItemClickListener(PrivateMessage privateMessage) {
        this.privateMessage = privateMessage;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while a menu is open. PrivateMessagePopupDismissListener sets
        // actionMenu back to null when that menu closes.
        if (privateMessage.actionMenu == null) {
            UMessage msg = (UMessage) v.getTag();
            privateMessage.showMessageMenu(v, msg);
        }
    }
}
