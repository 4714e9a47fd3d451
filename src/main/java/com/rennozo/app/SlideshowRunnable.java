package com.rennozo.app;

class SlideshowRunnable implements Runnable {

	final ShowImage showImage;
	
	SlideshowRunnable(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void run() {
		// While input has set imageLoaded since the last run, this checks again after 1500 ms;
		// after a quiet interval it calls hideZoomControls.
		if (this.showImage.imageLoaded) {
			this.showImage.imageLoaded = false;
			this.showImage.zoomControls.postDelayed(this, 1500);
		} else {
			this.showImage.hideZoomControls();
		}
	}
}
