/*
 * A scheduled task that pages a channel's received comments into storage and records the fetched
 * id and time ranges as type-5 timelines. run sends a Context marker to
 * fetchCommentMessages(Context), which picks one step: a first fetch, a newer page, or an older
 * page below the stored minimum id. Each step calls fetchCommentMessages(Context, Paging), which
 * saves and preloads every usable comment and returns the bounds. The caller then stores those
 * bounds with ChannelManager.addTimeline. Task ids and instances are rebuilt from a JSON state
 * holding type, channelId and fetchType.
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
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class CommentTask implements Task {
	
	static final private String TAG = "RennoZo." + CommentTask.class.getSimpleName();
	
	private static final String DOWNLOAD_3G = "checkbox_preference_3g";
	private static final String DOWNLOAD_MIDDLE_PICTURE = "checkbox_preference_wifi_middle_picture";
	/**
	 * Once a timeline's launchTime is older than this on wifi, a newer page is fetched instead of
	 * an older one.
	 */
	private static final long FETCHNEW_INTERVAL = 5 * 60 * 1000; // 5 minutes
	/**
	 * Used as a sentinel and compared by identity, so it must never be passed to addTimeline or
	 * changed.
	 */
	private static final Timeline EMPTY_TIMELINE = new Timeline();
	private Channel channel;
	private int fetchType;
	
	private CommentTask(Channel channel, int fetchType) {
		this.channel = channel;
		this.fetchType = fetchType;
		this.taskId = getTaskId(channel, fetchType);
	}

	/**
	 * Only a Context marker with fetchType 5 does any work; any other combination reports failure.
	 */
	@Override
	public boolean run(TaskMarker marker) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "CommentTask run");
		
		if (marker instanceof Context) {
			Context context = (Context) marker;
			if (fetchType == 5) return fetchCommentMessages(context);
		}
		return false;
	}
	
	/**
	 * Returns null when the comment fetch fails and EMPTY_TIMELINE when it returns no comments.
	 * Otherwise it returns the id and time bounds of the saved comments.
	 */
	private Timeline fetchCommentMessages(Context context, Paging paging) {
		final boolean DBG = Log.D();
		ArrayList<Comment> comments = WeiboMessages.getWeiboCommentsToMe(context, channel, paging);
		if (comments == null) return null;
		int count = comments.size();
		if (count == 0) {
			return EMPTY_TIMELINE;
		}
		
    	long minTime = Long.MAX_VALUE;
		long maxTime = Long.MIN_VALUE;
		long minId = Long.MAX_VALUE;
		long maxId = Long.MIN_VALUE;
		
		for (int i = 0; i < count; i++) {
			Comment comment = comments.get(i);
			// Null comments, comments without text and ids of 0 or less are skipped without being
			// saved.
			if (comment == null || comment.text == null || comment.id <= 0) continue;
			UMessage message = WeiboMessages.saveComment(context, channel, comment);
			WeiboMessages.preloadThumbnail(context, message.orgMsg, channel);
			// The preference is read again for each comment, and it defaults to true.
			boolean wifi_middle_picture = CommonUtils.getDefaultBoolean(context, DOWNLOAD_MIDDLE_PICTURE, true);
			if (wifi_middle_picture && AppStatusUtil.hasWifi) WeiboMessages.preloadMiddleImage(context, message.orgMsg, channel);
			WeiboMessages.preloadAvatar(context, message.orgMsg, channel);
			long id = comment.id;
			// Only comments with a positive messageTime widen the bounds. For example, dated ids
			// 105, 101 and 110 give minId 101 and maxId 110. If no comment is dated, the bounds
			// stay at their MAX/MIN starting values, which fetchMiddleCommentMessage checks for
			// through dataMaxId == Long.MIN_VALUE.
			if (message.messageTime > 0) {
				if (id > maxId) maxId = id;
				if (id < minId) minId = id;

				if (message.messageTime > maxTime) maxTime = message.messageTime;
				if (message.messageTime < minTime) minTime = message.messageTime;
			}
		}
		if (DBG) Log.d(TAG, "fetchCommentMessage minId=" + minId + " maxId=" + maxId);
		
		// The last argument stamps the timeline with the current time.
		// fetchCommentMessages(Context) compares that stamp against FETCHNEW_INTERVAL.
		return new Timeline(5, minTime, maxTime, minId, maxId, System.currentTimeMillis());
	}
	
	private boolean firstFetchCommentMessage(Context context) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "firstFetchCommentMessage");
		Paging paging = new Paging();
		// The first fetch takes the 20 newest comments. An empty result still counts as success,
		// but nothing is stored.
		paging.count = 20;
		Timeline timeline = fetchCommentMessages(context, paging);
		if (timeline == null) return false;
		
		if (timeline != EMPTY_TIMELINE) ChannelManager.addTimeline(context, channel, timeline);
		return true;
	}
	
	private boolean fetchRecentCommentMessage(Context context, Timeline timeline1) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "fetchRecentCommentMessage");
		Paging paging = new Paging();
		// The window starts one id below the newest stored comment. For example, a dataMaxId of
		// 500 gives a sinceId of 499.
		paging.sinceId = timeline1.dataMaxId - 1;
		
		paging.count = 10;
		Timeline timeline2 = fetchCommentMessages(context, paging);
		if (timeline2 == null) return false;

		if (timeline2 != EMPTY_TIMELINE) ChannelManager.addTimeline(context, channel, timeline2);
		return true;
	}
	
	private boolean fetchMiddleCommentMessage(Context context, Timeline timeline1) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "fetchMiddleCommentMessage");
		Paging paging = new Paging();
		paging.count = 10;
		// Asks for comments at or below the oldest stored id, which continues the timeline
		// downward.
		paging.maxId = timeline1.dataMinId;
		Timeline timeline2 = fetchCommentMessages(context, paging);
		if (timeline2 == null) return false;
		
		// If the 10-comment page produced no dated comments, it tries once more with a page of 2
		// before giving up on new bounds.
		if (timeline2 == EMPTY_TIMELINE || timeline2.dataMaxId == Long.MIN_VALUE) {
			if (DBG) Log.d(TAG, "fetchMiddleCommentMessage force fetch 2 messages");
			
			paging = new Paging();
			paging.count = 2;
			paging.maxId = timeline1.dataMinId;
			timeline2 = fetchCommentMessages(context, paging);
			if (timeline2 == null) return false;
		}
		
		if (timeline2 == EMPTY_TIMELINE) {
			// This builds a fresh timeline with empty bounds so that EMPTY_TIMELINE itself is
			// never changed or stored.
			timeline2 = new Timeline(5, Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE);
		}
		
		// no dated messages fetched: take over the bounds of the existing timeline
		if (timeline2.dataMaxId == Long.MIN_VALUE) {
			if (Log.W()) Log.w(TAG, "mergeTimeline timeline1.startTime=" + timeline1.startTime);
			if (Log.W()) Log.w(TAG, "mergeTimeline timeline1.endTime=" + timeline1.endTime);
			timeline2.dataMaxId = timeline1.dataMaxId;
			// A dataMinId of 0 fails the dataMinId > 0 check in fetchCommentMessages(Context), so
			// no further older page is fetched from these bounds.
			timeline2.dataMinId = 0;
			timeline2.endTime = timeline1.endTime;
			timeline2.startTime = timeline1.startTime;
		} else if (timeline2.dataMaxId <= timeline1.dataMaxId) {
			
			if (DBG) Log.d(TAG, "fetchMiddleCommentMessage merge minId1=" + timeline1.dataMinId + " maxId1=" + timeline1.dataMaxId);
			
			timeline2.dataMaxId = timeline1.dataMaxId;
			timeline2.endTime = timeline1.endTime;
		}
		
		ChannelManager.addTimeline(context, channel, timeline2);
		return true;
	}
	
	/**
	 * Runs one step: first fetch with no timeline; without wifi, a recent fetch only if the 3G
	 * preference allows; on wifi, a recent fetch after 5 minutes since launchTime, otherwise an
	 * older page while dataMinId > 0. Doing nothing counts as success.
	 */
	private boolean fetchCommentMessages(Context context) {
		
		boolean succ = true;
		
		Timeline timeline = channel.getFirstTimeline(5);
		
		if (timeline == null) {
			succ = firstFetchCommentMessage(context);
		} else if (!AppStatusUtil.hasWifi) {
			boolean download3g = CommonUtils.getDefaultBoolean(context, DOWNLOAD_3G, true); // DEFAULT TRUE
			if (download3g){
				succ = fetchRecentCommentMessage(context, timeline);
			}
		} else if (System.currentTimeMillis()-timeline.launchTime > FETCHNEW_INTERVAL) {
			succ = fetchRecentCommentMessage(context, timeline);
		} else if (timeline.dataMinId > 0) {
			succ = fetchMiddleCommentMessage(context, timeline);				
		}
		return succ;
	}

	/**
	 * Returns null unless type is 5 and the channel exists with typeId 101. fetchType defaults to
	 * 5.
	 */
	public static Task createInstance(Context context, JsonNode state) {
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 5) return null;
		
		String channelId = CommonUtils.getJsonString(state, "channelId", null);
		
		Channel channel = ChannelManager.getChannelById(context, channelId);
		if (channel == null || channel.typeId != 101) return null;
		
		int fetchType = CommonUtils.getJsonInt(state, "fetchType", 5);
		return new CommentTask(channel, fetchType);
	}
	
	/**
	 * Repeats the createInstance checks so the id can be computed without building a task. It
	 * returns null in the same cases.
	 */
	public static String getTaskId(Context context, JsonNode state) {		
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 5) return null;

		
		String channelId = CommonUtils.getJsonString(state, "channelId", null);
		
		Channel channel = ChannelManager.getChannelById(context, channelId);
		if (channel == null || channel.typeId != 101) return null;
		
		int fetchType = CommonUtils.getJsonInt(state, "fetchType", 5);
		return getTaskId(channel, fetchType);
	}

	private static String getTaskId(Channel channel, int fetchType) {
		// The id is built as "Task101:" + account + ":" + fetchType. For example, account "a" with
		// fetchType 5 gives "Task101:a:5".
		return "Task101:" + channel.account +":" + fetchType;
	}
	
	private final String taskId;
	
	public String getTaskId() {
		return taskId;
	}
	
	@Override
	public void onCreate(TaskMarker marker) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "onCreate");
	}
	
	private JsonNode state;
	
	@Override
	public JsonNode getTaskState() {
		// The state is created lazily, so callers always get a node back.
		if (state == null) state = CommonUtils.newObjectNode();
		return state;
	}

	@Override
	public void setTaskState(JsonNode taskState) {
		state = taskState;
	}

	@Override
	public long getSuccInterval() {
		// Without wifi it waits five times longer: 10 minutes instead of 2.
		if (AppStatusUtil.hasWifi) return SUCC_INTERVAL;
		else return 5*SUCC_INTERVAL;
	}
	private static final long SUCC_INTERVAL = 2 * 60 * 1000;

	@Override
	public long getFailInterval() {
		return FAIL_INTERVAL;
	}
	/**
	 * A failed run is retried after 30 seconds, whatever the network.
	 */
	private static final long FAIL_INTERVAL = 30 * 1000;

	@Override
	public boolean requireWifi() {
		// The task may run without wifi. Off wifi, fetchCommentMessages(Context) checks the 3G
		// preference instead.
		return false;
	}
	
	@Override
	public String getChannelId() {
		return channel._id;
	}
}
