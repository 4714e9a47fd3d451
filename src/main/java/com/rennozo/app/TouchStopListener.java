/*
 * Touch listener that stops auto-play on any touch while playing and returns false, so the touch
 * still reaches the view's normal handling.
 */
package com.rennozo.app;

import android.view.MotionEvent;
import android.view.View;

class TouchStopListener implements View.OnTouchListener {
    final FlingMessagePopup owner;

    TouchStopListener(FlingMessagePopup owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.owner.playing) {
            this.owner.stopPlay();
        }
        return false;
    }
}
