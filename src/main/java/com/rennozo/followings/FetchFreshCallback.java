/*
 * Merges locally stored messages from the position held as progressFresh's tag. loadUrls writes
 * that tag into queryArgs[3] and queries in mode 3. saveUrls inserts the ids (noticeType 105) or
 * replaces them, and stops with a refresh when any were added. A null tag ends both steps early.
 */
package com.rennozo.followings;

import android.content.Context;
import android.widget.Toast;

import com.rennozo.business.MessageUtil;
import com.rennozo.util.FetchCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class FetchFreshCallback implements FetchCallback {
	final MessageListFragment fragment;

	FetchFreshCallback(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void saveUrls(Object arg, ArrayList<String> messages) {
		if (Log.D()) {
			Log.d(fragment.tag, "fetchFreshCallback.onMessagesLoad");
		}
		// The new flag is cleared before the tag check, so it is cleared even when the result is
		// ignored.
		fragment.clearNewFlag();
		if (fragment.progressFresh.getTag() == null) {
			return;
		}

		if (messages != null && messages.size() > 0) {
			int count = 0;
			if (fragment.noticeType == 105) {
				count = fragment.insertMessages(messages, 3);
			} else {
				count = fragment.replaceMessages(messages, 3);
			}

			if (count > 0) { /* success */
				fragment.stopFetchFresh();
				fragment.refreshList();
			} else {
				// When nothing was added, a pending fresh stops. Otherwise the fetch goes online,
				// except for noticeType 101, which stops and shows a toast.
				if (fragment.freshPending) {
					fragment.stopFetchFresh();
				} else {
					if (fragment.noticeType != 101) {
						fragment.startFetchFreshOnline();
					} else {
						fragment.stopFetchFresh();
					}
				}

				if (fragment.noticeType == 101) {
					/* show message */
					String text = "当前本地已没有最新特别关注消息!";
					Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (fragment.freshPending) {
				fragment.stopFetchFresh();
			} else {
				if (fragment.noticeType != 101) {
					fragment.startFetchFreshOnline();
				} else {
					fragment.stopFetchFresh();
				}
			}
			if (fragment.noticeType == 101) {
				/* show message */
				String text = "当前本地已没有最新特别关注消息!";
				Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public ArrayList<String> loadUrls(Context c, Object arg) {
		if (Log.D()) {
			Log.d(fragment.tag, "fetchFreshCallback.onFetchMessages");
		}
		if (fragment.progressFresh.getTag() == null) {
			return null;
		}

		fragment.queryArgs[3] = fragment.progressFresh.getTag().toString();
		ArrayList<String> messages = null;
		int matchId = MessageUtil.mapFolderType(fragment.folderType, fragment.unreadFlag);
		messages = MessageUtil.queryMessages(c, matchId, fragment.queryArgs, 3, 0);

		return messages;
	}
}
