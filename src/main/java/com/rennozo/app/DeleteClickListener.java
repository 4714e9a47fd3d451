/*
 * Delete button handler for the fling popup that asks the selected row to confirm deleting its
 * message.
 */
package com.rennozo.app;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
    final FlingMessagePopup owner;

    DeleteClickListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        String msgId = this.owner.getSelectedMessageId();
        MessageRowFiller rowFiller = this.owner.getSelectedMessageHolder();
        // Without a selected row, the click is ignored.
        if (rowFiller != null) {
            rowFiller.confirmDeleteMessage(msgId);
        }
    }
}
