/*
 * Forwards every click on its view to NoticesAddTo.submitNotices.
 */
package com.rennozo.app;

import android.view.View;

class NoticesAddToClickListener implements View.OnClickListener {

    final NoticesAddTo addTo;

    NoticesAddToClickListener(NoticesAddTo addTo) {
        this.addTo = addTo;
    }

    @Override
    public void onClick(View view) {
        addTo.submitNotices();
    }
}
