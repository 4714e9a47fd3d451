package com.rennozo.app;

import android.view.MotionEvent;
import android.view.View;

class ImageTouchListener implements View.OnTouchListener {

	final ShowImage showImage;
	
	ImageTouchListener(final ShowImage _showImage) {
		this.showImage = _showImage;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Records activity for ZoomControlsAutoHideRunnable; returning false lets the view still
		// handle the touch.
		this.showImage.zoomControlsTouched = true;
		this.showImage.showZoomControls();
		return false;
	}
}
