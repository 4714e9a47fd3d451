/*
 * Comment button handler for the fling popup: it looks up the selected message and opens comments
 * for that message's inner id through the selected row.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;

class CommentClickListener implements View.OnClickListener {
    final FlingMessagePopup owner;

    CommentClickListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        String msgId = this.owner.getSelectedMessageId();
        UMessage msg = MessageUtil.getMessageById(this.owner.activity, msgId);
        // The click does nothing if no stored message matches or no row is selected.
        if (msg != null) {
            String contentId = msg.innerId;
            MessageRowFiller rowFiller = this.owner.getSelectedMessageHolder();
            if (rowFiller != null) {
                rowFiller.openCommentMessage(contentId);
            }
        }
    }
}
