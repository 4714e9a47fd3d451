/*
 * When run, shows a short toast with the string resource held in textResId, using the reader's
 * activity as context.
 */
package com.rennozo.app;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	final FlingMessagePopup reader;
	final int textResId;
	ToastRunnable(FlingMessagePopup flingMessagePopup, int str) {
		reader = flingMessagePopup;
		textResId = str;
	}

	@Override
	public void run() {
		Toast.makeText(reader.activity, textResId, Toast.LENGTH_SHORT).show();
	}
}
