/*
 * Reacts to height changes of the owner's layout. A height above 240 shows the send-to panel, and
 * 240 or less hides it. A shrink while emotions are open closes them.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.ui.ImeRelativeLayout;
import com.rennozo.util.Log;

class LayoutChangeListener implements ImeRelativeLayout.LayoutListener {

	final CommentMessage owner;
	
	LayoutChangeListener(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	public void onLayoutChanged(int left, int top, int right, int bottom) {
		int newHeight = bottom - top;
		if (Log.D()) {
			Log.d(owner.logTag, "onLayoutChanged height=" + newHeight);
		}

		// imeState holds the last height; shrinking while emotions are shown closes them.
		if (owner.emotionsShown && owner.imeState > newHeight) {
			owner.toggleEmotions();
		}

		if (newHeight > 240) {
			if (owner.sendToView.getVisibility() != View.VISIBLE) {
				if (Log.D()) {
					Log.d(owner.logTag, "onLayoutChanged set visibile");
				}
				// Posting defers the change until after the current layout pass, instead of
				// changing visibility inside it.
				owner.sendToView.post(new ShowPanelRunnable(this));
			}
		} else {
			if (owner.sendToView.getVisibility() != View.GONE) {
				if (Log.D()) {
					Log.d(owner.logTag, "onLayoutChanged set gone");
				}
				owner.sendToView.post(new HidePanelRunnable(this));
			}
		}

		// The height is stored last, so the next call compares against this one. For example,
		// going from 800 to 400 with emotions shown toggles them off.
		owner.imeState = newHeight;

	}
}
