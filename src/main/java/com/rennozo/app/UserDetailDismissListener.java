/*
 * Clears UserDetail.portraitPopup when the portrait popup is dismissed, dropping the reference to
 * the closed window.
 */
package com.rennozo.app;

import android.widget.PopupWindow;

class UserDetailDismissListener implements PopupWindow.OnDismissListener {

    final UserDetail userDetail;
    
    UserDetailDismissListener(final UserDetail _userDetail) {
        this.userDetail = _userDetail;
    }
    
    @Override
    public void onDismiss() {
        this.userDetail.portraitPopup = null;
    }
}
