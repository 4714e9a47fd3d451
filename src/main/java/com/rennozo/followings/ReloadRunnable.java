/*
 * Calls showQuickPopup on the fragment when run, so that call can be handed off as a Runnable.
 */
package com.rennozo.followings;

class ReloadRunnable implements Runnable {
	final MessageListFragment fragment;

	ReloadRunnable(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.showQuickPopup();
	}
}
