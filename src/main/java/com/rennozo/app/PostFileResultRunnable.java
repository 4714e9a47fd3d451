/*
 * Runs on the UI thread and passes the loaded HTML, file and message from LoadFileThread to
 * bindPlayPanel.
 */
package com.rennozo.app;

class PostFileResultRunnable implements Runnable {
	final LoadFileThread loader;
	final String html;
	PostFileResultRunnable(LoadFileThread thread, String content) {
		loader = thread;
		html = content;
	}
	@Override
	public void run() {
		loader.owner.bindPlayPanel(loader.file, html, loader.message);
	}
}
