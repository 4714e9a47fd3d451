/*
 * ImeLayoutListener posts this when the layout height is 240 or less, to hide the send-to panel.
 */
package com.rennozo.app;

import android.view.View;

class HideSendToPanelRunnable implements Runnable {
	
	final ImeLayoutListener listener;
	
	HideSendToPanelRunnable(ImeLayoutListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.message.sendToLayout
				.setVisibility(View.GONE);
	}
}
