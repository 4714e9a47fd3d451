/*
 * Click handler that stops the GIF camera's recording without waiting for the countdown thread.
 */
package com.rennozo.app;

import android.view.View;

class GifCameraActionClickListener implements View.OnClickListener {
	final GifCamera camera;
	
	GifCameraActionClickListener(GifCamera camera) {
		this.camera = camera;
	}
	
	@Override
	public void onClick(View v) {
		camera.stopRecord();
	}
}
