/*
 * Queues a mark-read fetch for a message once its view sits on the selected page, checking again
 * every second until then.
 */
package com.rennozo.app;

import android.view.View;
import android.view.ViewParent;

import com.rennozo.ui.fling.PageView;

class ReadReportRunnable implements Runnable {

	final FlingMessagePopup reader;
	private final View view;
	private final String pageId;

	public ReadReportRunnable(FlingMessagePopup popup, View currentView, String messageId) {
		reader = popup;
		view = currentView;
		pageId = messageId;
	}

	@Override
	public void run() {
		ViewParent p = view.getParent();
		// A view with no parent or grandparent is off screen, so the checking stops for good.
		if (p == null || p.getParent() == null) {
			return;
		}
		PageView selected = reader.mediator.getSelectedPageView();
		if (selected == (PageView) p) {
			// The key is "read_" plus the id, so message 42 gives read_42 and repeated requests
			// for one message share one key.
			reader.loader.addFastFetchTask("read_" + pageId, pageId, reader.messageList.markReadCallback);
		} else {
			view.postDelayed(this, 1000);
		}

	}
}
