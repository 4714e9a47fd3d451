package com.rennozo.app;

import android.view.View;

class PlaybackStopClickListener implements View.OnClickListener {

	final ShowImage showImage;
	
	PlaybackStopClickListener(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public void onClick(View v) {
		// Marks activity so the pending SlideshowRunnable check waits another interval.
		this.showImage.imageLoaded = true;
		this.showImage.zoomOut();
	}
}
