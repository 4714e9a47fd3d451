/*
 * Reads a web file's local HTML on a worker thread and posts it to the row view, so
 * showHtmlContent runs on the UI thread. Nothing is posted when no local HTML exists.
 */
package com.rennozo.app;

import com.rennozo.data.WebviewFile;
import com.rennozo.util.ResourceDownloader;

class LoadHtmlThread extends Thread {
	final MessageRowFiller owner;
	final WebviewFile file;
	LoadHtmlThread(MessageRowFiller filler, WebviewFile webviewFile) {
		owner = filler;
		file = webviewFile;
	}
	@Override
	public void run() {
		String html = ResourceDownloader.getLocalHtml(owner.host.activity, file);
		if (html != null) {
			owner.rowView.post(new ShowHtmlRunnable(this, html));
		}
	}
}
