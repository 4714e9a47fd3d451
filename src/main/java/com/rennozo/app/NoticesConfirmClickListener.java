package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class NoticesConfirmClickListener implements View.OnClickListener {

    final Notices notices;

    final ActionDialog dialog;

    NoticesConfirmClickListener(Notices notices, ActionDialog dialog) {
        this.notices = notices;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Asks to confirm the delete first, then dismisses the menu that held the delete
        // item.
        notices.confirmDeleteNotice();
        dialog.dismiss();
    }
}
