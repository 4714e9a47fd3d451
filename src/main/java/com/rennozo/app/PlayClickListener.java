/*
 * Play button handler for the fling popup; startPlay itself ignores the click while playback is
 * already running.
 */
package com.rennozo.app;

import android.view.View;

class PlayClickListener implements View.OnClickListener {
    final FlingMessagePopup owner;

    PlayClickListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.startPlay();
    }
}
