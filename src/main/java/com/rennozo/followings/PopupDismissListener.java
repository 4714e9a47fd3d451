/*
 * Clears the owner's imgPopup reference once the popup window is dismissed.
 */
package com.rennozo.followings;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final MessageListFragment owner;
    
    PopupDismissListener(MessageListFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onDismiss() {
        owner.imgPopup = null;
    }
}
