/*
 * Shows a short network_exception_addtodo toast in the fragment's activity whenever run, so the
 * toast can be handed off as a Runnable.
 */
package com.rennozo.followings;

import android.widget.Toast;

import com.rennozo.R;

class NetworkErrorToastRunnable implements Runnable {
	final MessageListFragment fragment;

	NetworkErrorToastRunnable(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Toast.makeText(fragment.activity, R.string.network_exception_addtodo, Toast.LENGTH_SHORT).show();
	}
}
