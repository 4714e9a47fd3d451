/*
 * Shows a short toast over Search with the string resource id given at construction, each time it
 * runs.
 */
package com.rennozo.app;

import android.widget.Toast;

class ToastMessageRunnable implements Runnable {

	final Search search;
	final int messageResId;
	
	ToastMessageRunnable(final Search _search, final int _id) {
		this.search = _search;
		this.messageResId = _id;
	}
	
	@Override
	public void run() {
		Toast.makeText(this.search, messageResId, Toast.LENGTH_SHORT).show();
	}

}
