/*
 * Leaves full screen on click: only when fullScreen is set does it clear the flag and redraw the
 * bars, otherwise the click does nothing.
 */
package com.rennozo;

import android.view.View;

class MessagesToggleClickListener implements View.OnClickListener {
	final Messages messages;
	
	MessagesToggleClickListener(Messages messages) {
		this.messages = messages;
	}
	
	public void onClick(View v) {
		if (this.messages.fullScreen) {
			this.messages.fullScreen = false;
			this.messages.updateBarVisibility();
		}
	}
};
