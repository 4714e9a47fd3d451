/*
 * Starts the owner's mention flow when the option button is tapped.
 */
package com.rennozo.app;

import android.view.View;

class OptionClickListener implements View.OnClickListener {

    final CommentMessage owner;

    OptionClickListener(CommentMessage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.startMentions();
    }
}
