/*
 * Starts a GIF recording. It sets the preview's savePicture flag, swaps the record button for the
 * stop button, hides the right button, and starts a new countdown thread kept in
 * camera.recordThread.
 */
package com.rennozo.app;

import android.view.View;

class GifCameraStartClickListener implements View.OnClickListener {
	final GifCamera camera;
	
	GifCameraStartClickListener(GifCamera camera) {
		this.camera = camera;
	}
	
	@Override
	public void onClick(View v) {
		camera.preview.savePicture = true;
		camera.recordButton.setVisibility(View.GONE);
		camera.stopButton.setVisibility(View.VISIBLE);
		camera.rightButton.setVisibility(View.INVISIBLE);
		camera.recordThread = new GifCameraCountdownThread(camera);
		camera.recordThread.start();
	}
}
