/*
 * Shows UserDetail's portrait popup on click by passing the clicked view to showPortraitPopup.
 */
package com.rennozo.app;

import android.view.View;

class UserDetailPortraitClickListener implements View.OnClickListener {

    final UserDetail userDetail;
    
    UserDetailPortraitClickListener(final UserDetail _userDetail) {
        this.userDetail = _userDetail;
    }
    
    @Override
    public void onClick(View v) {
        this.userDetail.showPortraitPopup(v);
    }
  
}
