/*
 * Hides the owner's send-to panel when the main thread later runs this task.
 */
package com.rennozo.app;

import android.view.View;

class HidePanelRunnable implements Runnable {
	
	final LayoutChangeListener listener;
	
	HidePanelRunnable(LayoutChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.owner.sendToView.setVisibility(View.GONE);
	}
}
