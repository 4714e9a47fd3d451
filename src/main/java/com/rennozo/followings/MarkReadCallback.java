/*
 * Marks one message as read through the fetch-callback interface. loadUrls treats a String arg as
 * a message id and calls markMessageRead for the fragment's folder type. It returns null in every
 * case, and saveUrls only logs.
 */
package com.rennozo.followings;

import android.content.Context;

import com.rennozo.business.MessageUtil;
import com.rennozo.util.FetchCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class MarkReadCallback implements FetchCallback {
	final MessageListFragment fragment;

	MarkReadCallback(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void saveUrls(Object arg, ArrayList<String> messages) {
		if (Log.D()) {
			Log.d(fragment.tag, "markReadCallback.onMessagesLoad");
		}
	}

	@Override
	public ArrayList<String> loadUrls(Context c, Object arg) {
		if (Log.D()) {
			Log.d(fragment.tag, "markReadCallback.onFetchMessages");
		}

		if (arg instanceof String) {
			MessageUtil.markMessageRead(c, fragment.folderType, (String) arg);
			return null;
		}

		return null;
	}
}
