package com.rennozo.app;

class ZoomControlsAutoHideRunnable implements Runnable {

	final ShowImage showImage;
	
	ZoomControlsAutoHideRunnable(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void run() {
		// While input has set imageLoaded since the last run, this checks again after 1500 ms;
		// after a quiet interval it calls hideZoomControls.
		if (this.showImage.zoomControlsTouched) {
			this.showImage.zoomControlsTouched = false;
			this.showImage.zoomControls.postDelayed(this, 1500);
		} else {
			this.showImage.hideZoomControls();
		}
	}
}
