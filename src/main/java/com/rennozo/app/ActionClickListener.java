package com.rennozo.app;

import android.view.View;

/**
 * Send button handler; forwards to CommentMessage.sendComment.
 */
class ActionClickListener implements View.OnClickListener {

    final CommentMessage owner;

    ActionClickListener(CommentMessage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.sendComment();
    }
}
