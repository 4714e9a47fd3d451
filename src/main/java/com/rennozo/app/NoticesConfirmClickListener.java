package com.rennozo.app;

import android.view.View;

class NoticesConfirmClickListener implements View.OnClickListener {

    final Notices notices;

    final a.a.a.e dialog;

    NoticesConfirmClickListener(Notices notices, a.a.a.e dialog) {
        this.notices = notices;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Launches the notices screen first, then dismisses the dialog that held the confirm
        // button.
        notices.launchNotices();
        dialog.dismiss();
    }
}
