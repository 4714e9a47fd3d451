/*
 * Shows a short toast with the given string resource in the fragment's activity when run, so any
 * message can be deferred as a Runnable.
 */
package com.rennozo.followings;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	final MessageListFragment fragment;
	final int messageRes;

	ToastRunnable(MessageListFragment fragment, int messageRes) {
		this.fragment = fragment;
		this.messageRes = messageRes;
	}

	@Override
	public void run() {
		Toast.makeText(fragment.activity, messageRes, Toast.LENGTH_SHORT).show();
	}
}
