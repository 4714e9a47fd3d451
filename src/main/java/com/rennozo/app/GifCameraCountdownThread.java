/*
 * Background thread that advances the recording progress bar and stops the recording when the
 * countdown completes. Its layoutParams field is shared with the UI-thread runnables it posts.
 */
package com.rennozo.app;

import android.view.ViewGroup;

class GifCameraCountdownThread extends Thread {
	final GifCamera camera;
	private int step;
	private int stepHeight;
	ViewGroup.LayoutParams layoutParams;

	public GifCameraCountdownThread(GifCamera camera) {
		super();
		this.camera = camera;
		// Each step is a tenth of the back image's height; a height of 250 pixels gives 25-pixel
		// steps.
		this.stepHeight = (int) (camera.progressBackImage.getHeight() / 10);
		this.layoutParams = camera.progressImage.getLayoutParams();
	}

	// grows the progress image one step per second, for up to 10 steps
	@Override
	public void run() {
		while (camera.preview.previewing && this.step < 10) {
			this.step++;
			layoutParams.height = stepHeight * this.step;
			camera.runOnUiThread(new CountdownLayoutUpdater(this));

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// stopRecord is posted only after all 10 steps; if previewing turned false earlier, the
		// loop ends without it.
		if (this.step >= 10) {
			camera.runOnUiThread(new CountdownFinishRunner(this));
		}
	}

}
