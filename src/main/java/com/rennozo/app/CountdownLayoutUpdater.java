/*
 * Applies the countdown thread's current layout params to the progress image, on the UI thread.
 */
package com.rennozo.app;

class CountdownLayoutUpdater implements Runnable {
	final GifCameraCountdownThread task;
	
	CountdownLayoutUpdater(GifCameraCountdownThread task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.camera.progressImage.setLayoutParams(task.layoutParams);
	}
}
