/*
 * Shows a short failure toast on the UI thread; it is posted when GIF encoding throws.
 */
package com.rennozo.app;

import android.widget.Toast;

class GifFailureRunnable implements Runnable {
	
	final GifEncodeThread task;

	GifFailureRunnable(GifEncodeThread _task) {
		this.task = _task;
	}
	
	@Override
	public void run() {
		Toast.makeText(task.gif, "制作gif失败", Toast.LENGTH_SHORT).show();
	}
}
