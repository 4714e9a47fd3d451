/*
 * Share button handler for the fling popup: it passes the clicked button to the selected row's
 * showShareMenu, and ignores the click when no row is selected.
 */
package com.rennozo.app;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
    final FlingMessagePopup owner;

    ShareClickListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        MessageRowFiller rowFiller = this.owner.getSelectedMessageHolder();
        if (rowFiller != null) {
            rowFiller.showShareMenu(view);
        }
    }
}
