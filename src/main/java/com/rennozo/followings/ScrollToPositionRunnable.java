/*
 * Smooth-scrolls the fragment's list view to the stored position when run, so the scroll can be
 * deferred as a Runnable.
 */
package com.rennozo.followings;

class ScrollToPositionRunnable implements Runnable {
	final MessageListFragment fragment;
	final int position;

	ScrollToPositionRunnable(MessageListFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void run() {
		fragment.listView.smoothScrollToPosition(position);
	}
}
