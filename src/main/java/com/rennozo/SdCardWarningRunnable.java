/*
 * Shows a long toast on the Messages screen warning that SD card space is low. It does no check
 * itself, and Toast needs a Looper thread, so it must run on the UI thread.
 */
package com.rennozo;

import android.widget.Toast;

class SdCardWarningRunnable implements Runnable {
	final Messages messages;
	
	SdCardWarningRunnable(Messages messages) {
		this.messages = messages;
	}
	
	public void run() {
		Toast.makeText(
				this.messages,
				"当前SD卡空间不足100M,图片可能显示不正常! 请清理SD卡。",
				Toast.LENGTH_LONG).show();
	}

}
