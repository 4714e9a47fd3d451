package com.rennozo.app;

import android.view.View;

/**
 * Opens the portrait popup, passing along the clicked view.
 */
class UserDetailMenuListener implements View.OnClickListener {

    final UserDetail userDetail;
    
    UserDetailMenuListener(final UserDetail _userDetail) {
        this.userDetail = _userDetail;
    }
    
    @Override
    public void onClick(View v) {
        this.userDetail.showPortraitPopup(v);
    }
  
}
