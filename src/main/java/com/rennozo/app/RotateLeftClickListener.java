/*
 * Calls rotateImage with -90 and true on each click; RotateRightClickListener uses 90 instead.
 */
package com.rennozo.app;

import android.view.View;

class RotateLeftClickListener implements View.OnClickListener {
	final NewMessage message;
	
	RotateLeftClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		message.rotateImage(-90, true);
	}
}
