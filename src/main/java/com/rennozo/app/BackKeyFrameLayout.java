/*
 * Intercepts the back key for the reader: a full back press stops auto-play if it is running and
 * otherwise closes the reader. The reader's touch-stop listener also gets every touch before the
 * children do.
 */
package com.rennozo.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class BackKeyFrameLayout extends FrameLayout {
	final FlingMessagePopup reader;
	public BackKeyFrameLayout(FlingMessagePopup popup, Context context) {
		super(context);
		reader = popup;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean doIt = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The first down event starts tracking and is consumed, so the matching up can be
			// recognised as one complete back press; repeated downs go to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event
					.getRepeatCount() == 0) {
				KeyEvent.DispatcherState state = getKeyDispatcherState();
				if (state != null) {
					state.startTracking(event, this);
				}

			} else if (event.getAction() == KeyEvent.ACTION_UP && !event
					.isCanceled()) {

				KeyEvent.DispatcherState state = getKeyDispatcherState();
				if (state == null) {
					doIt = super.dispatchKeyEvent(event);
				} else {
					// A tracked up stops play or closes the reader, and doIt stays true so the
					// event counts as handled; an untracked up goes to super.
					if (!state.isTracking(event)) {
						doIt = super.dispatchKeyEvent(event);
					} else if (reader.playing) {
						reader.stopPlay();
					} else {
						reader.close();
					}
				}
			} else {
				doIt = super.dispatchKeyEvent(event);
			}

		} else {
			doIt = super.dispatchKeyEvent(event);
		}
		return doIt;
	}
	

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A true result from the listener consumes the touch before any child sees it.
		if (reader.touchStopListener != null && reader.touchStopListener.onTouch(this, ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
		
	}
}
