/*
 * GifEncodeThread posts this to the UI thread after each frame, to show that frame and apply the
 * progress width it has just increased.
 */
package com.rennozo.app;

import android.graphics.Bitmap;

import com.rennozo.util.ImageUtils;

class FrameUpdateRunnable implements Runnable {

	final GifEncodeThread task;
	final Bitmap bitmap;

	FrameUpdateRunnable(GifEncodeThread _task, Bitmap _bitmap) {
		this.task = _task;
		this.bitmap = _bitmap;
	}

	@Override
	public void run() {
		// The previous preview bitmap is recycled before the new frame replaces it.
		ImageUtils.recycleImage(task.gif.cameraView);
		task.gif.cameraView.setImageBitmap(bitmap);
		task.gif.progressView.setLayoutParams(task.gif.progressLayoutParams);
	}
}
