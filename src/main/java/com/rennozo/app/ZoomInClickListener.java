package com.rennozo.app;

import android.view.View;

class ZoomInClickListener implements View.OnClickListener {

	final ShowImage showImage;
	
	ZoomInClickListener(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void onClick(View v) {
		// Marks activity so the pending ZoomControlsAutoHideRunnable check waits another interval.
		this.showImage.zoomControlsTouched = true;
		this.showImage.zoomIn();
	}
}
