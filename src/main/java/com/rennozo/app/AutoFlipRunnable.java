package com.rennozo.app;

/**
 * Advances the reader one page per tick during auto-play, stopping at the last page and reposting
 * itself every autoPlayDelay seconds through the favorite button's message queue.
 */
class AutoFlipRunnable implements Runnable {
	final FlingMessagePopup reader;
	AutoFlipRunnable(FlingMessagePopup popup) {
		reader = popup;
	}

	@Override
	public void run() {
		if (reader.playing) {
			if (reader.isLastPageSelected()) {
				reader.stopPlay();
			} else {
				reader.mediator.flingToNext();
			}
			reader.favoriteButton.postDelayed(this, reader.autoPlayDelay * 1000);
		}
	}
	
}
