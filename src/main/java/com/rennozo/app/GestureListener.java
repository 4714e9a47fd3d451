package com.rennozo.app;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom for ShowImage: the factor is gathered while the fingers move and applied once when
 * they lift, since each rescale rebuilds the bitmap.
 */
class GestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	final ShowImage showImage;
	private float factor = 1.0f;

	GestureListener(final ShowImage _showImage) {
		this.showImage = _showImage;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		factor = 1.0f;
		return this.showImage.bitmap != null;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		factor *= detector.getScaleFactor();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Marks activity so the zoom controls stay up a little longer.
		this.showImage.zoomControlsTouched = true;
		this.showImage.scaleBy(factor);
	}
}
