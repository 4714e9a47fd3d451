/*
 * Handles the short URL dialog. An empty input just closes it. Otherwise a background task turns
 * the input into a short URL for the current user's channel and passes the result to loadShortUrl.
 */
package com.rennozo.app;

import android.text.TextUtils;

import com.rennozo.business.CurrentUserUtil;
import com.rennozo.data.Channel;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

class ShortUrlDialogCallback implements IDialogCallback {
	
	final NewMessage message;
	
	ShortUrlDialogCallback(NewMessage message) {
		this.message = message;
	}

	@Override
	public void onOk() {
		// The input is read before the dialog is dismissed below.
		final String name = message.urlDialog.inputStr;
		if (Log.D()) {
			Log.d(message.logTag, "saveAtgroup dialog.inputStr = "
					+ name);
		}

		if (TextUtils.isEmpty(name)) {
			message.urlDialog.dismiss();
		} else {
			// This is looked up on the UI thread before the task starts, and it is final so that
			// the anonymous task can capture it.
			final Channel channel = CurrentUserUtil
					.getCurrentUser(message);
			// The short URL is fetched for the current user's channel off the UI thread, then
			// inserted; the dialog closes at once.
			new BackgroundTask<Void, Object, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return WeiboMessages.getShortUrl(message, channel, name);
				}

				@Override
				protected void onPostExecute(String shortUrl) {
					message.loadShortUrl(shortUrl);
				}
			}.startTask(new Void[0]);
			message.urlDialog.dismiss();
		}
	}

	@Override
	public void onCancel() {
		message.urlDialog.dismiss();
	}
}
