package com.rennozo.channel.weibo;

import android.content.Context;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Timeline;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

/**
 * Fetches direct messages for a typeId 101 channel: fetchType 2 the received ones, 8 the sent
 * ones. Each run's range is stored as a timeline of that fetchType.
 */
public class DirectMessageTask implements Task {
	
	static final private String TAG = "RennoZo." + DirectMessageTask.class.getSimpleName();
	
	private static final String DOWNLOAD_3G = "checkbox_preference_3g";
	private static final long FETCHNEW_INTERVAL = 5 * 60 * 1000; // 5 minutes
	private Channel channel;
	private int fetchType;
	
	private DirectMessageTask(Channel channel, int fetchType) {
		this.channel = channel;
		this.fetchType = fetchType;
		this.taskId = getTaskId(channel, fetchType);
	}

	@Override
	public boolean run(TaskMarker marker) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "DirectMessageTask run fetchType=" + fetchType);
		
		if (marker instanceof Context) {
			Context context = (Context) marker;
			if (fetchType == 2 || fetchType == 8) return fetchDirectMessages(context);
		}
		return false;
	}
	
	/**
	 * Loads one page between maxId and sinceId (-1 leaves an end open) into a fresh timeline whose
	 * bounds WeiboMessages.loadTimeline widens; null when the fetch fails.
	 */
	private Timeline fetchDirectMessages(Context context, long maxId, long sinceId) {
		Timeline timeline = new Timeline(fetchType, Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE,
				System.currentTimeMillis());
		ArrayList<String> ids = WeiboMessages.loadTimeline(context, channel, maxId, sinceId, timeline, null, -1);
		if (ids == null) return null;
		if (Log.D()) Log.d(TAG, "fetchDirectMessages count=" + ids.size() + " minId=" + timeline.dataMinId + " maxId=" + timeline.dataMaxId);
		return timeline;
	}
	
	private boolean fetchRecentDirectMessages(Context context, long sinceId) {
		Timeline timeline = fetchDirectMessages(context, -1, sinceId);
		if (timeline == null) return false;
		
		// Nothing dated came back: store nothing, so the next run asks again.
		if (timeline.dataMaxId != Long.MIN_VALUE) ChannelManager.addTimeline(context, channel, timeline);
		return true;
	}
	
	private boolean fetchMiddleDirectMessages(Context context, Timeline timeline1) {
		if (Log.D()) Log.d(TAG, "fetchMiddleDirectMessages");
		Timeline timeline2 = fetchDirectMessages(context, timeline1.dataMinId, -1);
		if (timeline2 == null) return false;
		
		// no dated messages fetched: take over the bounds of the existing timeline
		if (timeline2.dataMaxId == Long.MIN_VALUE) {
			// dataMinId 0 keeps this timeline out of later middle fetches, which need dataMinId > 0.
			timeline2.dataMaxId = timeline1.dataMaxId;
			timeline2.dataMinId = 0;
			timeline2.endTime = timeline1.endTime;
			timeline2.startTime = timeline1.startTime;
		} else if (timeline2.dataMaxId <= timeline1.dataMaxId) {
			timeline2.dataMaxId = timeline1.dataMaxId;
			timeline2.endTime = timeline1.endTime;
		}
		
		ChannelManager.addTimeline(context, channel, timeline2);
		return true;
	}
	
	/**
	 * Runs one step, as CommentTask does: first fetch with no timeline; without wifi, a recent
	 * fetch only if the 3G preference allows; on wifi, a recent fetch after 5 minutes since
	 * launchTime, otherwise an older page while dataMinId > 0. Doing nothing counts as success.
	 */
	private boolean fetchDirectMessages(Context context) {
		
		boolean succ = true;
		
		Timeline timeline = channel.getFirstTimeline(fetchType);
		
		if (timeline == null) {
			succ = fetchRecentDirectMessages(context, -1);
		} else if (!AppStatusUtil.hasWifi) {
			if (CommonUtils.getDefaultBoolean(context, DOWNLOAD_3G, true)) {
				succ = fetchRecentDirectMessages(context, timeline.dataMaxId - 1);
			}
		} else if (System.currentTimeMillis()-timeline.launchTime > FETCHNEW_INTERVAL) {
			succ = fetchRecentDirectMessages(context, timeline.dataMaxId - 1);
		} else if (timeline.dataMinId > 0) {
			succ = fetchMiddleDirectMessages(context, timeline);
		}
		return succ;
	}

	/**
	 * Null unless state has type 2 or 8 and channelId names a typeId 101 channel; fetchType
	 * defaults to the type.
	 */
	public static Task createInstance(Context context, JsonNode state) {
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 2 && type != 8) return null;
		
		String channelId = CommonUtils.getJsonString(state, "channelId", null);
		
		Channel channel = ChannelManager.getChannelById(context, channelId);
		if (channel == null || channel.typeId != 101) return null;
		
		int fetchType = CommonUtils.getJsonInt(state, "fetchType", type);
		return new DirectMessageTask(channel, fetchType);
	}
	
	/**
	 * Same checks as createInstance, so an id is only built where a task could be.
	 */
	public static String getTaskId(Context context, JsonNode state) {
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 2 && type != 8) return null;
		
		String channelId = CommonUtils.getJsonString(state, "channelId", null);
		
		Channel channel = ChannelManager.getChannelById(context, channelId);
		if (channel == null || channel.typeId != 101) return null;
		
		int fetchType = CommonUtils.getJsonInt(state, "fetchType", type);
		return getTaskId(channel, fetchType);
	}

	private static String getTaskId(Channel channel, int fetchType) {
		return "Task101:" + channel.account +":" + fetchType;
	}
	
	private final String taskId;
	
	public String getTaskId() {
		return taskId;
	}
	
	@Override
	public void onCreate(TaskMarker marker) {
		if (Log.D()) Log.d(TAG, "onCreate");
	}
	
	private JsonNode state;
	
	@Override
	public JsonNode getTaskState() {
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
	private static final long FAIL_INTERVAL = 30 * 1000;

	@Override
	public boolean requireWifi() {
		return false;
	}
	
	@Override
	public String getChannelId() {
		return channel._id;
	}
}
