/*
 * Rebuilds the fragment's message list from the first local page of ids. loadUrls queries in mode
 * 1, using the folder type mapped with the unread flag passed as arg. saveUrls drops the result if
 * that flag no longer matches fragment.unreadFlag. Otherwise it rebuilds msgIds and the time
 * ranges and refreshes the list. It then either starts an online fresh fetch or stops, and finally
 * clears the new flag.
 */
package com.rennozo.followings;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.UMessage;
import com.rennozo.util.FetchCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class FetchFirstCallback implements FetchCallback {
	final MessageListFragment fragment;

	FetchFirstCallback(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void saveUrls(Object arg, ArrayList<String> messages) {
		if (Log.D()) {
			Log.d(fragment.tag, "fetchFirstCallback.onMessagesLoad");
		}
		if (!(arg instanceof Boolean))
			return;

		Boolean flag = (Boolean) arg;
		// A result fetched for an unread flag other than the current one is discarded.
		if (flag.booleanValue() != fragment.unreadFlag)
			return;

		long previousLatestTime = fragment.latestTime;

		fragment.msgIds.clear();
		// msgIds and oldestTime are reset before ids are added, so the list is rebuilt rather than
		// appended to. Null and duplicate ids are skipped below.
		fragment.oldestTime = Long.MAX_VALUE;
		if (messages != null) {
			int count = messages.size();
			if (Log.D()) {
				Log.d(fragment.tag, "count=" + count);
			}
			FragmentActivity activity = fragment.getActivity();
			for (int i = 0; i < count; i++) {
				String messageId = messages.get(i);
				if (messageId == null || fragment.msgIds.contains(messageId)) {
					continue;
				}
				// Folder type 11 keeps ids without loading the message. Other folders load each
				// message and skip ids that have no stored message.
				if (fragment.folderType == 11) {
					fragment.msgIds.add(messageId);
				} else {
					UMessage message = MessageUtil.getMessage(activity, fragment.folderType, messageId);
					/* read messages are left out of the unread inbox */
					if (message != null && (fragment.folderType != 1 || !fragment.unreadFlag
							|| !MessageUtil.isRead(message))) {
						fragment.updateForwardCommentRange(message);
						fragment.appendId(message);
						if (fragment.noticeType != 105) {
							fragment.updateTimeRange(message);
						}
					}
				}
			}
		}

		fragment.refreshList();
		// If latestTime did not rise above its earlier value, the load found nothing newer, so an
		// online fresh fetch starts. noticeType 101 instead stops, and shows a toast when the
		// unread result was empty.
		if (fragment.latestTime <= previousLatestTime) {
			if (fragment.noticeType != 101) {
				fragment.startFetchFreshOnline();
			} else {
				fragment.stopFetchFresh();
				if (fragment.unreadFlag && (messages == null || messages.size() == 0)) {
					/* show message */
					String text = "当前本地已没有最新特别关注消息!";
					Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (fragment.noticeType == 101) {
			/* show message */
			fragment.stopFetchFresh();
			if (fragment.unreadFlag && (messages == null || messages.size() == 0)) {
				String text = "当前本地已没有最新特别关注消息!";
				Toast.makeText(fragment.activity, text, Toast.LENGTH_SHORT).show();
			}
		} else {
			fragment.stopFetchFresh();
		}

		fragment.clearNewFlag();
		return;
	}

	@Override
	public ArrayList<String> loadUrls(Context c, Object arg) {
		if (Log.D()) {
			Log.d(fragment.tag, "fetchFirstCallback.onFetchMessages page=" + fragment.pageNum + ", arg=" + arg);
		}
		ArrayList<String> messages = null;

		if (!(arg instanceof Boolean))
			return messages;

		Boolean unreadFlag = (Boolean) arg;

		int matchId = MessageUtil.mapFolderType(fragment.folderType, unreadFlag.booleanValue());
		if (Log.D())
			Log.d(fragment.tag, "fetchFirstCallback.onFetchMessages matchId = " + matchId + ", queryArgs.length = "
					+ fragment.queryArgs.length + ", page = " + fragment.pageNum);
		messages = MessageUtil.queryMessages(c, matchId, fragment.queryArgs, 1, 0);

		return messages;
	}
}
