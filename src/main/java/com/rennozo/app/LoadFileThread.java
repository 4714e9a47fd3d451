/*
 * Reads a web file's locally stored HTML on a worker thread. When HTML is found, it posts the HTML
 * with the message to the row view, so bindPlayPanel runs on the UI thread; a null result posts
 * nothing.
 */
package com.rennozo.app;

import com.rennozo.data.UMessage;
import com.rennozo.data.WebviewFile;
import com.rennozo.util.ResourceDownloader;

class LoadFileThread extends Thread {
	final MessageRowFiller owner;
	final WebviewFile file;
	final UMessage message;
	LoadFileThread(MessageRowFiller filler, WebviewFile webviewFile, UMessage msg) {
		owner = filler;
		file = webviewFile;
		message = msg;
	}
	@Override
	public void run() {
		String html = ResourceDownloader.getLocalHtml(owner.host.activity, file);
		if (html != null) {
			owner.rowView.post(new PostFileResultRunnable(this, html));
		}
	}
}
