/*
 * Opens UserDetail's action menu on click by passing the clicked relation view to showActionMenu.
 */
package com.rennozo.app;

import android.view.View;

class UserDetailRelationClickListener implements View.OnClickListener {

    final UserDetail userDetail;
    
    UserDetailRelationClickListener(final UserDetail _userDetail) {
        this.userDetail = _userDetail;
    }
    
    @Override
    public void onClick(View v) {
        this.userDetail.showActionMenu(v);
    }
}
