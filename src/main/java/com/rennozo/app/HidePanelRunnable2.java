package com.rennozo.app;

import android.view.View;

/**
 * Hides the send-to panel. The rotate buttons are left as they are.
 */
class HidePanelRunnable2 implements Runnable {
	
	final ImeLayoutListener listener;
	
	HidePanelRunnable2(ImeLayoutListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.message.sendToLayout
				.setVisibility(View.GONE);
	}
}
