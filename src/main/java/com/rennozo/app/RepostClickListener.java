/*
 * Repost button handler for the fling popup: it opens the new-message screen in repost mode for
 * the selected message, or does nothing when no row is selected.
 */
package com.rennozo.app;

import android.view.View;

class RepostClickListener implements View.OnClickListener {
    final FlingMessagePopup owner;

    RepostClickListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        String msgId = this.owner.getSelectedMessageId();
        if (msgId != null) {
            this.owner.launchRepostMessage(msgId);
        }
    }
}
