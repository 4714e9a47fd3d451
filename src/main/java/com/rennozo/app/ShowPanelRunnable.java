/*
 * Makes the owner's send-to panel visible when the main thread later runs this task.
 */
package com.rennozo.app;

import android.view.View;

class ShowPanelRunnable implements Runnable {

	final LayoutChangeListener listener;
	
	ShowPanelRunnable(LayoutChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.owner.sendToView.setVisibility(View.VISIBLE);
	}
}
