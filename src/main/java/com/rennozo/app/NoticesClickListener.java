package com.rennozo.app;

import android.view.View;

/**
 * Click handler that forwards any click to Notices.startAddNotice.
 */
class NoticesClickListener implements View.OnClickListener {

    final Notices notices;

    NoticesClickListener(Notices notices) {
        this.notices = notices;
    }

    @Override
    public void onClick(View v) {
        notices.startAddNotice();
    }
}
