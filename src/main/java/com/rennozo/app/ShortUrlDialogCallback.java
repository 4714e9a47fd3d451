package com.rennozo.app;

import android.text.TextUtils;

import com.rennozo.business.CurrentUserUtil;
import com.rennozo.data.Channel;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

/**
 * Handles the short-URL dialog.
 */
class ShortUrlDialogCallback implements IDialogCallback {
	
	final NewMessage message;
	
	ShortUrlDialogCallback(NewMessage message) {
		this.message = message;
	}

	@Override
	public void onOk() {
		String name = message.urlDialog.inputStr;
		if (Log.D()) {
			Log.d(message.logTag, "saveAtgroup dialog.inputStr = "
					+ name);
		}

		// Empty input just closes the dialog.
		if (TextUtils.isEmpty(name)) {
			message.urlDialog.dismiss();
		} else {
			Channel channel = CurrentUserUtil
					.getCurrentUser(message);
			// The short URL is fetched for the current user's channel, then inserted before the
			// dialog closes.
			String shortUrl = WeiboMessages.getShortUrl(message,
					channel, name);
			message.loadShortUrl(shortUrl);
			message.urlDialog.dismiss();
		}
	}

	@Override
	public void onCancel() {
		message.urlDialog.dismiss();
	}
}
