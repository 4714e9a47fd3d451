/*
 * Reacts to height changes of the compose layout. It closes the emotion panel when the height
 * drops. Above a height of 240 it shows the send-to panel, and otherwise it hides it, posting the
 * change so that it runs later on the view's queue.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.ui.ImeRelativeLayout;
import com.rennozo.util.Log;

class ImeLayoutListener implements ImeRelativeLayout.LayoutListener {
	
	final NewMessage message;
	
	ImeLayoutListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onLayoutChanged(int left, int top, int right, int bottom) {
		int height = bottom - top;
		if (Log.D())
			Log.d(message.logTag, "onLayoutChanged height=" + height);
		// sendCount holds the previous height, so this fires only when the layout shrank, for
		// example from 800 to 500.
		if (message.emotionsShown && message.sendCount > height) {
			message.toggleEmotions();
		}
		if (height > 240) {
			if (message.sendToLayout.getVisibility() != View.VISIBLE) {
				if (Log.D())
					Log.d(message.logTag, "onLayoutChanged set visibile");
				message.sendToLayout
						.post(new ShowSendToPanelRunnable(this));
			}
		} else {
			if (message.sendToLayout.getVisibility() != View.GONE) {
				if (Log.D()) 
					Log.d(message.logTag, "onLayoutChanged set gone");
				message.sendToLayout
						.post(new HideSendToPanelRunnable(this));
			}
		}
		// Stored so that the next call can compare against it.
		message.sendCount = height;
	}
}
