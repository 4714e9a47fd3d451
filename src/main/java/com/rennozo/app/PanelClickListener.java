/*
 * Toggles the owner's emotion panel open or closed on each click.
 */
package com.rennozo.app;

import android.view.View;

class PanelClickListener implements View.OnClickListener {

    final CommentMessage owner;

    PanelClickListener(CommentMessage owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.toggleEmotions();
    }
}
