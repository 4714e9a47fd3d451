/*
 * Acts on the UserDetail dialog's answer: OK passes UserDetail.selectedChannels to addToChannels,
 * and cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class UserDetailDialogCallback implements IDialogCallback {

    final UserDetail userDetail;
    
    UserDetailDialogCallback(final UserDetail _userDetail) {
        this.userDetail = _userDetail;
    }
    
    @Override
    public void onCancel() {
    }

    @Override
    public void onOk() {
        userDetail.addToChannels(userDetail.selectedChannels);
    }
}
