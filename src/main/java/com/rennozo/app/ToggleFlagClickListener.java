/*
 * Flips ShowImage.fullscreen on each click, then calls updateFullscreen so the new flag value is
 * applied.
 */
package com.rennozo.app;

import android.view.View;

class ToggleFlagClickListener implements View.OnClickListener {

	final ShowImage showImage;
	
	ToggleFlagClickListener(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void onClick(View v) {
		this.showImage.fullscreen = !this.showImage.fullscreen;
		this.showImage.updateFullscreen();
	}
}
