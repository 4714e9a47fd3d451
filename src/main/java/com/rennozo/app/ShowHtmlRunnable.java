/*
 * Runs on the UI thread and passes the file and loaded HTML from LoadHtmlThread to
 * showHtmlContent.
 */
package com.rennozo.app;

class ShowHtmlRunnable implements Runnable {
	final LoadHtmlThread loader;
	final String html;
	ShowHtmlRunnable(LoadHtmlThread thread, String content) {
		loader = thread;
		html = content;
	}
	@Override
	public void run() {
		loader.owner.showHtmlContent(loader.file, html);
	}
}
