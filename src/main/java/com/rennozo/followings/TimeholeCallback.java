/*
 * Fetches messages that fill time holes and routes the result into the list. loadUrls fetches each
 * Timehole in arg, which may be a list or a single hole, up to fragment.maxPage. saveUrls treats a
 * null result as a network failure. Otherwise the first hole's messageId decides the route: queue
 * a local more fetch, queue a local fresh fetch, or call loadTimehole for an ordinary gap.
 * freshPending is cleared after routing.
 */
package com.rennozo.followings;

import android.content.Context;
import android.widget.Toast;

import com.rennozo.Messages;
import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Timehole;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.FetchCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class TimeholeCallback implements FetchCallback {
	final MessageListFragment fragment;

	TimeholeCallback(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void saveUrls(Object arg, ArrayList<String> messages) {
		if (Log.D()) {
			Log.d(fragment.tag, "timeholeCallback.onMessagesLoad");
		}
		if (messages == null) {
			fragment.stopFetchFresh();
			fragment.stopFetchMore();
			// The list refresh and the error toast happen only while no quick popup is open.
			if (fragment.quickPopup == null) {
				fragment.refreshList();
				Toast.makeText(fragment.activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
			}
		} else {
			Timehole hole = null;
			// Only the first hole of a list decides the route. An empty list or another arg type
			// leaves hole null, and then nothing happens.
			if (arg instanceof ArrayList) {
				ArrayList<Timehole> list = (ArrayList<Timehole>) arg;
				if (list.size() > 0) {
					hole = list.get(0);
				}
			} else if (arg instanceof Timehole) {
				hole = (Timehole) arg;
			}

			if (hole != null) {
				Messages activity = (Messages) fragment.getActivity();
				if (activity != null) {
					int firstVisibleItem = fragment.getListView().getFirstVisiblePosition() + 1;

					// These two ids mark holes that stand for an online more or fresh fetch. When
					// there are new messages, a local fetch is queued under a unique name built
					// from pageNum and a UUID; otherwise the fetch stops and the list refreshes.
					if ("task_fetch_more_online".equals(hole.messageId)) {
						if (fragment.hasNewMessages(messages)) {
							activity.getLifecycleHelper().addFastFetchTask(
									"task_fetch_more" + fragment.pageNum + CommonUtils.generateUuid(), null, fragment.moreCallback);
						} else {
							fragment.stopFetchMore();
							fragment.refreshList();
						}
					} else if ("task_fetch_fresh_online".equals(hole.messageId)) {
						if (fragment.hasNewMessages(messages)) {
							// the online fetch is done: the local fetch that follows may queue the next one
							fragment.progressFresh.setTag(R.id.attachProgress, Integer.valueOf(1));
							Toast.makeText(activity, R.string.str_refresh_loaded, Toast.LENGTH_SHORT).show();
							activity.getLifecycleHelper().addFastFetchTask(
									"task_fetch_fresh" + fragment.pageNum + CommonUtils.generateUuid(), null, fragment.freshCallback);
						} else {
							fragment.stopFetchFresh();
							fragment.refreshList();
						}
					} else {
						fragment.loadTimehole(hole.messageId, messages, firstVisibleItem);
					}

					fragment.freshPending = false;
				}
			}
		}
	}

	@Override
	public ArrayList<String> loadUrls(Context c, Object arg) {
		if (Log.D()) {
			Log.d(fragment.tag, "timeholeCallback.onFetchMessages");
		}
		// Fetching happens only when AppStatusUtil.hasNetwork is set. Otherwise null is
		// returned, which saveUrls treats as a network failure.
		if (AppStatusUtil.hasNetwork) {
			ArrayList<String> messages = null;
			if (arg instanceof ArrayList) {
				ArrayList<Timehole> list = (ArrayList<Timehole>) arg;
				int holeCount = list.size();
				messages = new ArrayList<String>();
				for (int holeIndex = 0; holeIndex < holeCount; holeIndex++) {
					// Holes whose fetch returns null are skipped, so the combined list may be
					// partial but is never null.
					ArrayList<String> tmp = MessageUtil.fetchTimehole(c, list.get(holeIndex), fragment.maxPage);
					if (tmp != null) {
						messages.addAll(tmp);
					}
				}
			} else if (arg instanceof Timehole) {
				messages = MessageUtil.fetchTimehole(c, (Timehole) arg, fragment.maxPage);
			}

			return messages;
		}

		return null;
	}
}
