/*
 * Loads the next batch of locally stored messages from the position held as progressMore's tag,
 * using query mode 2. saveUrls inserts the ids for noticeType 105 and replaces them otherwise; if
 * any were added, it stops and refreshes. When nothing is added or returned, the fetch continues
 * online, except for noticeType 101, which stops instead.
 */
package com.rennozo.followings;

import android.content.Context;
import android.widget.Toast;

import com.rennozo.business.MessageUtil;
import com.rennozo.util.FetchCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class FetchMoreCallback implements FetchCallback {
	final MessageListFragment fragment;

	FetchMoreCallback(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void saveUrls(Object arg, ArrayList<String> messages) {
		if (Log.D()) {
			Log.d(fragment.tag, "fetchMoreCallback.onMessagesLoad");
		}
		if (fragment.progressMore.getTag() == null) {
			return;
		}

		if (messages != null && messages.size() > 0) {
			int count = 0;
			if (fragment.noticeType == 105) {
				count = fragment.insertMessages(messages, 2);
			} else {
				count = fragment.replaceMessages(messages, 2);
			}

			if (count > 0) {
				fragment.stopFetchMore();
				fragment.refreshList();
			} else {
				if (fragment.noticeType != 101) {
					fragment.startFetchMoreOnline();
				} else {
					/* show message */
					fragment.stopFetchMore();
					// For noticeType 101 the toast is skipped while the quick popup is showing.
					if (fragment.quickPopup == null) {
						String text = "当前本地已没有更多特别关注消息!";
						Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else {
			if (fragment.noticeType != 101) {
				fragment.startFetchMoreOnline();
			} else {
				/* show message */
				fragment.stopFetchMore();
				if (fragment.quickPopup == null) {
					String text = "当前本地已没有更多特别关注消息!";
					Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public ArrayList<String> loadUrls(Context c, Object arg) {
		if (Log.D()) {
			Log.d(fragment.tag, "fetchMoreCallback.onFetchMessages");
		}
		if (fragment.progressMore.getTag() == null) {
			return null;
		}

		// queryArgs is shared with the other callbacks, so slot 3 is overwritten with this tag
		// just before each query.
		fragment.queryArgs[3] = fragment.progressMore.getTag().toString();
		ArrayList<String> messages = null;
		int matchId = MessageUtil.mapFolderType(fragment.folderType, fragment.unreadFlag);
		messages = MessageUtil.queryMessages(c, matchId, fragment.queryArgs, 2, 0);

		return messages;
	}
}
