/*
 * Stops the countdown thread's camera recording; it is posted to the UI thread when the countdown
 * completes.
 */
package com.rennozo.app;

class CountdownFinishRunner implements Runnable {
	final GifCameraCountdownThread task;
	
	CountdownFinishRunner(GifCameraCountdownThread task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.camera.stopRecord();
	}
}
