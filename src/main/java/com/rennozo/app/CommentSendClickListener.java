/*
 * Wires the comment screen's send button to CommentMessage; the listener keeps no state beyond
 * that owner.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Send button handler; forwards to CommentMessage.sendComment.
 */
class CommentSendClickListener implements View.OnClickListener {

    final CommentMessage owner;

    CommentSendClickListener(CommentMessage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.sendComment();
    }
}
