/*
 * Hides ShowImage's zoom controls when run. INVISIBLE keeps their layout space, where GONE would
 * not.
 */
package com.rennozo.app;

import android.view.View;

class HideViewRunnable implements Runnable {

	final ShowImage showImage;
	
	HideViewRunnable(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void run() {
		this.showImage.zoomControls.setVisibility(View.INVISIBLE);
	}
}
