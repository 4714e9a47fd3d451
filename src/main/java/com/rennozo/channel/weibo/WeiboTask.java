/*
 * Runs a background fetch of a Weibo channel's friends timeline, saving each message, preloading
 * its images and page, and recording the ids and times each fetch covered as a Timeline range. The
 * run entry point looks at the channel's two newest stored ranges and chooses a first fetch, a
 * fetch of newer messages, or filling the gap between the ranges backwards. Every page request
 * goes through the paged fetch, which yields null on failure, the shared empty sentinel when
 * nothing usable came back, or a new range that callers store through ChannelManager. The
 * "messagetick" config value records where backfilling paused.
 */
package com.rennozo.channel.weibo;

import android.content.Context;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.storage.MessageStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class WeiboTask implements Task {

	private static final String TAG = "RennoZo." + WeiboTask.class.getSimpleName();

	private static final String DOWNLOAD_ORIGIN_HTML = "checkbox_preference_wifi_origin_html";
	private static final String DOWNLOAD_MIDDLE_PICTURE = "checkbox_preference_wifi_middle_picture";

	/**
	 * Millisecond delays reported by getFailInterval and getSuccInterval: 30 s after a failed run,
	 * 2 min after a successful one.
	 */
	private static final long FAIL_INTERVAL = 30 * 1000;
	private static final long SUCC_INTERVAL = 2 * 60 * 1000;
	/**
	 * Once timeline1's end time is older than 15 min (900000 ms), a run fetches newer messages
	 * instead of backfilling.
	 */
	private static final long FETCHNEW_INTERVAL = 15 * 60 * 1000;

	/**
	 * Sentinel compared by identity. It means the request succeeded but gave nothing usable, so
	 * callers do not store it as a range.
	 */
	private static final Timeline EMPTY_TIMELINE = new Timeline();

	private final String taskId;
	private Channel channel;
	private int fetchType;

	/**
	 * Opaque per-task state, created lazily by getTaskState and replaced wholesale by
	 * setTaskState.
	 */
	private JsonNode state;

	private WeiboTask(Channel channel, int fetchType) {
		this.channel = channel;
		this.fetchType = fetchType;
		this.taskId = getTaskId(channel, fetchType);
	}

	@Override
	public boolean requireWifi() {
		return true;
	}

	@Override
	public boolean run(TaskMarker marker) {
		final String methodName = "run";
		boolean result = false;
		if (Log.D())
			Log.d(TAG, methodName);

		// The marker must also be a Context, and only fetchType 1 does any work; every other case
		// returns false.
		if (marker instanceof Context) {
			Context context = (Context) marker;
			if (fetchType == 1) {
				result = fetchFriendTimeline(context);
			}
		}

		return result;
	}

	/**
	 * 获取在指定paging范围内所有好友微博
	 */
	private Timeline fetchFriendTimeline(Context context, Paging paging) {
		// Returns null only when the request failed, EMPTY_TIMELINE when the list is empty or no
		// saved message had a positive time, and otherwise a range over the saved messages.
		final String methodName = "fetchFriendTimeline";

		int dataStatusType = 1;

		Timeline timeline = null;
		ArrayList<Status> timelineMessages = WeiboMessages.getFriendsTimeline(context, channel,
				paging);

		if (timelineMessages != null) {
			// Bounds start at opposite extremes so the first counted message sets all four; if
			// none is counted, dataMaxId stays Long.MIN_VALUE.
			long dataMinId = Long.MAX_VALUE;
			long dataMaxId = Long.MIN_VALUE;
			long startTime = Long.MAX_VALUE;
			long endTime = Long.MIN_VALUE;

			int size = timelineMessages.size();

			if (size == 0) {
				timeline = EMPTY_TIMELINE;
			} else {
				for (int i = 0; i < size; i++) {
					final Status message = timelineMessages.get(i);
					// Messages with null text or a non-positive id are skipped, as are those
					// saveStatusMessage returns null for; none of them affect the range.
					if (message != null && message.text != null && message.id > 0) {

						UMessage umessage = WeiboMessages.saveStatusMessage(context, channel,
								message, 105, true);

						if (umessage != null) {
							// 记录流量
							int traffic;
							AppStatusUtil.addTrafficForObject(context, message);

							AppStatusUtil.onMessageCached(context);

							// 缓存缩略图
							traffic = WeiboMessages.preloadThumbnail(context, umessage, channel);
							// Each preload returns a traffic amount; only a positive amount is
							// added and counted as a cached item.
							if (traffic > 0) {
								AppStatusUtil.addTraffic(context, traffic);
								AppStatusUtil.onImageCached(context);
							}
							// 缓存中图
							if (CommonUtils.getDefaultBoolean(context, DOWNLOAD_MIDDLE_PICTURE,
									true)) {
								// The middle image and the original page are preloaded only when
								// their preferences are on, and an unset preference counts as on.
								traffic = WeiboMessages.preloadMiddleImage(context, umessage,
										channel);
								if (traffic > 0) {
									AppStatusUtil.addTraffic(context, traffic);
									AppStatusUtil.onImageCached(context);
								}
							}

							// 缓存用户头像
							traffic = WeiboMessages.preloadAvatar(context, umessage, channel);
							if (traffic > 0) {
								AppStatusUtil.addTraffic(context, traffic);
								AppStatusUtil.onImageCached(context);
							}
							// 缓存原文
							if (CommonUtils.getDefaultBoolean(context, DOWNLOAD_ORIGIN_HTML, true)) {
								traffic = WeiboMessages.preloadOriginalHtml(context, umessage,
										channel);
								if (traffic > 0) {
									AppStatusUtil.addTraffic(context, traffic);
									AppStatusUtil.onHtmlCached(context);
								}
							}
							// 更新id与时间范围
							if (umessage.messageTime > 0) {
								// Only messages with a positive time widen the range; e.g. saved
								// ids 47, 48 and 50 with times t1<t2<t3 give dataMinId 47,
								// dataMaxId 50, startTime t1, endTime t3.
								if (message.id > dataMaxId) {
									dataMaxId = message.id;
								}
								if (message.id < dataMinId) {
									dataMinId = message.id;
								}
								if (umessage.messageTime > endTime) {
									endTime = umessage.messageTime;
								}
								if (umessage.messageTime < startTime) {
									startTime = umessage.messageTime;
								}
							}
						}
					}
				}

				if (Log.D())
					Log.d(TAG,
							methodName + " minId=" + dataMinId + " maxId=" + dataMaxId);
				// A dataMaxId still at Long.MIN_VALUE means nothing was counted, so the sentinel
				// is returned instead of a range with inverted bounds.
				timeline = dataMaxId == Long.MIN_VALUE ? EMPTY_TIMELINE
						: new Timeline(dataStatusType, startTime, endTime, dataMinId, dataMaxId);
			}
		}
		return timeline;
	}

	/**
	 * 首次获取好友微博
	 */
	private boolean firstFetchFriendTimeline(Context context) {
		// Loads the 20 newest messages and stores their range unless it is the sentinel; returns
		// false only when the request failed.
		final String methodName = "firstFetchFriendTimeline";
		if (Log.D())
			Log.d(TAG, methodName);

		Timeline timeline = null;
		boolean result;
		Paging paging = new Paging();
		paging.count = 20;
		timeline = fetchFriendTimeline(context, paging);
		if (timeline == null) {
			result = false;
		} else {
			if (timeline != EMPTY_TIMELINE) {
				ChannelManager.addTimeline(context, channel, timeline);
			}
			result = true;
		}
		return result;
	}

	/**
	 * 获取最新的好友微博
	 */
	private boolean fetchRecentFriendTimeline(Context context, Timeline timeline1) {
		// Fetches up to 10 messages newer than timeline1 and stores their range; an empty result
		// still returns true.
		final String methodName = "fetchRecentFriendTimeline";
		if (Log.D())
			Log.d(TAG, methodName);

		Timeline timeline;
		boolean result;
		// sinceId
		Paging paging = new Paging();
		// The bound sits one below timeline1's highest id, e.g. 500 gives 499, so that id itself
		// lies above it.
		paging.sinceId = timeline1.dataMaxId - 1;
		paging.count = 10;
		timeline = fetchFriendTimeline(context, paging);
		if (timeline == null) {
			result = false;
		} else {
			if (timeline != EMPTY_TIMELINE) {
				ChannelManager.addTimeline(context, channel, timeline);
			}
			result = true;
		}
		return result;
	}

	/**
	 * 取中间微博
	 */
	private boolean fetchMiddleFriendTimeline(Context context, Timeline timeline1, Timeline timeline2) {
		// Fills the gap between the newer timeline1 and the older timeline2; on every path without
		// a failed request a range is stored.
		final String methodName = "fetchMiddleFriendTimeline";
		if (Log.D())
			Log.d(TAG, methodName);

		Timeline timeline;
		boolean result = true;
		// maxId & sinceId
		Paging paging = new Paging();
		paging.count = 10;
		// For ranges 900–1000 (timeline1) and 100–200 (timeline2), this asks with maxId 900 and
		// sinceId 199.
		paging.maxId = timeline1.dataMinId;
		paging.sinceId = timeline2.dataMaxId - 1;
		timeline = fetchFriendTimeline(context, paging);
		if (timeline == null) {
			result = false;
		} else {
			// When the gap gave nothing, retry for 2 messages below timeline1 with no lower bound.
			if (timeline == EMPTY_TIMELINE || timeline.dataMaxId == Long.MIN_VALUE) {
				if (Log.D())
					Log.d(TAG, methodName + " force fetch 2 messages");

				paging = new Paging();
				paging.count = 2;
				paging.maxId = timeline1.dataMinId;

				timeline = fetchFriendTimeline(context, paging);
				if (timeline == null) {
					// force fetch 2 messages failed
					return false;
				}
			}
			if (timeline == EMPTY_TIMELINE) {
				// Still empty: a range with inverted sentinel bounds sends the code into the merge
				// branch below.
				timeline = new Timeline(1, Long.MAX_VALUE,
						Long.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE);
			}

			if (timeline.dataMaxId == Long.MIN_VALUE) {
				// Error timeline merge
				if (Log.W())
					Log.w(TAG,
							"mergeTimeline timeline1.startTime="
									+ timeline1.startTime);
				if (Log.W())
					Log.w(TAG,
							"mergeTimeline timeline1.endTime="
									+ timeline1.endTime);
				if (Log.W())
					Log.w(TAG,
							"mergeTimeline timeline2.startTime="
									+ timeline2.startTime);
				if (Log.W())
					Log.w(TAG,
							"mergeTimeline timeline2.endTime="
									+ timeline2.endTime);

				// Nothing was fetched, so the stored range joins both: from timeline2's lowest id
				// and start time up to timeline1's highest id and end time, e.g. 100–1000.
				timeline.dataMaxId = timeline1.dataMaxId;
				timeline.dataMinId = timeline2.dataMinId;
				timeline.endTime = timeline1.endTime;
				timeline.startTime = timeline2.startTime;
			} else if (timeline.dataMaxId <= timeline1.dataMaxId) {
				if (Log.D())
					Log.d(TAG, methodName + " merge minId1=" + timeline1.dataMinId
							+ " maxId1=" + timeline1.dataMaxId);

				// A fetched range not reaching past timeline1's top is stretched to timeline1's
				// highest id and end time, e.g. 880–890 becomes 880–1000.
				timeline.dataMaxId = timeline1.dataMaxId;
				timeline.endTime = timeline1.endTime;
			}
			ChannelManager.addTimeline(context, channel, timeline);
		}
		return result;
	}

	/**
	 * 获取好友微博(超过15分钟未更新则取最新 || 否则接着往前取)
	 */
	private boolean fetchFriendTimeline(Context context) {
		// 开头结尾时间
		Timeline timeline1;
		Timeline timeline2;
		boolean result = true;

		// timeline1 is used as the newer range and timeline2 as the older one; the branches below
		// choose the fetch from which exist and how old timeline1's end is.
		timeline1 = channel.getFirstTimeline(1);
		timeline2 = channel.getSecondTimeline(1);
		// 首次获取
		if (timeline1 == null) {
			result = firstFetchFriendTimeline(context);
		} else if (timeline2 == null) {
			// 仅有1条timeline，获取最新微博
			result = fetchRecentFriendTimeline(context, timeline1);
		} else if (System.currentTimeMillis() - timeline1.endTime > FETCHNEW_INTERVAL) {
			// 更新自动获取的微博
			CommonUtils.putConfigLong(context, "messagetick", 0L);
			// Resetting messagetick lets backfilling resume on later runs.
			result = fetchRecentFriendTimeline(context, timeline1);
		} else {
			// 接着往前取微博
			long timelineTick = CommonUtils.getConfigLong(context, "messagetick", 0L);
			// With no tick yet and 1000 or more stored messages reported since timeline1's start,
			// backfilling stops: the tick is set to that start, nothing is fetched, and the run
			// returns true.
			if (timelineTick == 0
					&& MessageStore.getInstance(context).countSince(timeline1.startTime) >= 1000) {
				timelineTick = timeline1.startTime;
				CommonUtils.putConfigLong(context, "messagetick", timelineTick);
			} else if (timelineTick < timeline1.startTime) {
				// A tick below timeline1's start, including 0 with fewer than 1000 messages,
				// allows a gap fill; a tick at or past it skips fetching.
				if (fetchMiddleFriendTimeline(context, timeline1, timeline2)) {
					// Ranges are re-read because the gap fill stored one; if the new pair is under
					// 3 minutes (180000 ms) apart, the gap is filled once more.
					timeline1 = channel.getFirstTimeline(1);
					timeline2 = channel.getSecondTimeline(1);

					if (timeline1 != null && timeline2 != null
							&& timeline1.startTime - timeline2.endTime < 3 * 60 * 1000) {
						result = fetchMiddleFriendTimeline(context, timeline1, timeline2);
					}
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	public static Task createInstance(Context context, JsonNode props) {
		Task task = null;
		// Returns null unless props has type 101 and channelId names a channel whose typeId is
		// 101; fetchType defaults to 1.
		int type = CommonUtils.getJsonInt(props, "type", 0);
		if (type == 101) {
			Channel channel = ChannelManager.getChannelById(context,
					CommonUtils.getJsonString(props, "channelId", null));
			if (channel != null && channel.typeId == 101) {
				int fetchType = CommonUtils.getJsonInt(props, "fetchType", 1);
				task = new WeiboTask(channel, fetchType);
			}
		}
		return task;
	}

	public static String getTaskId(Context context, JsonNode props) {
		String taskId = null;
		// Repeats createInstance's checks, so this returns the ID that task would hold, or null
		// when no task would be made.
		int type = CommonUtils.getJsonInt(props, "type", 0);
		if (type == 101) {
			Channel channel = ChannelManager.getChannelById(context,
					CommonUtils.getJsonString(props, "channelId", null));
			if (channel != null && channel.typeId == 101) {
				int fetchType = CommonUtils.getJsonInt(props, "fetchType", 1);
				taskId = getTaskId(channel, fetchType);
			}
		}
		return taskId;
	}

	private static String getTaskId(Channel channel, int fetchType) {
		// e.g. account "abc" with fetchType 1 gives "Task101:abc:1".
		return "Task101:" + channel.account + ":" + fetchType;
	}

	public String getTaskId() {
		return taskId;
	}

	@Override
	public void onCreate(TaskMarker marker) {
		final String methodName = "onCreate";
		if (Log.D())
			Log.d(TAG, methodName);

	}

	@Override
	public JsonNode getTaskState() {
		// Also recreates an empty node after setTaskState(null).
		if (state == null) {
			state = CommonUtils.newObjectNode();
		}
		return state;
	}

	@Override
	public void setTaskState(JsonNode newState) {
		state = newState;
	}

	@Override
	public long getFailInterval() {
		return FAIL_INTERVAL;
	}

	@Override
	public long getSuccInterval() {
		return SUCC_INTERVAL;
	}

	@Override
	public String getChannelId() {
		return channel._id;
	}

}
