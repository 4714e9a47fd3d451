/*
 * Resets PrivateMessage.actionMenu to null when the popup closes, which lets
 * PrivateMessageItemClickListener open another menu.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class PrivateMessagePopupDismissListener implements PopupWindow.OnDismissListener {

    final PrivateMessage privateMessage;

    PrivateMessagePopupDismissListener(PrivateMessage privateMessage) {
        this.privateMessage = privateMessage;
    }

    @Override
    public void onDismiss() {
        privateMessage.actionMenu = null;
    }
}
