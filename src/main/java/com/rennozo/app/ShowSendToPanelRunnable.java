/*
 * ImeLayoutListener posts this once the layout is taller than 240. It shows the send-to panel and
 * calls updateRotateButtons with true for both flags.
 */
package com.rennozo.app;

import android.view.View;

class ShowSendToPanelRunnable implements Runnable {
	
	final ImeLayoutListener listener;
	
	ShowSendToPanelRunnable(ImeLayoutListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.message.sendToLayout
				.setVisibility(View.VISIBLE);
		listener.message.updateRotateButtons(true, true);
	}
}
