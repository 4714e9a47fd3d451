/*
 * Shows a short toast with the network_exception_addtodo text over Search each time it runs.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;

class NetworkErrorToastRunnable implements Runnable {

	final Search search;
	
	NetworkErrorToastRunnable(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void run() {
		Toast.makeText(this.search, R.string.network_exception_addtodo, Toast.LENGTH_SHORT).show();
	}

}
