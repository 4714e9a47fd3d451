/*
 * Background task that reloads the signed-in account's profile for one channel, stores it on the
 * channel and caches it. createInstance builds it from a JSON state, and getTaskId names it; both
 * apply the same checks on state type and channel typeId. run needs the marker to be an Android
 * Context, and it returns true only when a profile was loaded. getSuccInterval and getFailInterval
 * report a fixed 30 minutes and one minute.
 */
package com.rennozo.channel.weibo;

import android.content.Context;

import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import org.codehaus.jackson.JsonNode;

/**
 * Refreshes the signed-in user's profile (counts, name, avatar) of a typeId 101 channel and saves
 * it on the channel; only fetchType 9 does any work.
 */
public class UserDetailTask implements Task {

	static final private String TAG = "RennoZo." + UserDetailTask.class.getSimpleName();

	/**
	 * Values are in milliseconds: 30*60*1000 is 1,800,000 (30 minutes), and FAIL_INTERVAL is
	 * 60,000 (one minute).
	 */
	private static final long SUCC_INTERVAL = 30 * 60 * 1000;
	private static final long FAIL_INTERVAL = 60 * 1000;

	private final Channel channel;
	private final int fetchType;
	/**
	 * Kept only to hand back through getTaskState; this class never reads its contents.
	 */
	private JsonNode state;

	private UserDetailTask(Channel channel, int fetchType) {
		this.channel = channel;
		this.fetchType = fetchType;
	}

	@Override
	public boolean run(TaskMarker marker) {
		if (Log.D()) Log.d(TAG, "UserDetailTask run");
		// If the marker is not a Context, or fetchType is anything but 9, run returns false
		// without a network call.
		if (marker instanceof Context && fetchType == 9) {
			Context context = (Context) marker;
			Profile profile = WeiboMessages.loadCurrentProfile(context, channel);
			if (profile != null) {
				// the stored channel may have changed since the task was built (token, timelines)
				Channel current = ChannelManager.getChannelById(context, channel._id);
				// If the channel was deleted in the meantime, the save is skipped, but the profile
				// is still cached and the run returns true.
				if (current != null) {
					current.profile = profile;
					ChannelManager.saveChannel(context, current);
				}
				WeiboMessages.cacheProfile(context, profile);
				return true;
			}
		}
		return false;
	}

	public static Task createInstance(Context context, JsonNode state) {
		int type = CommonUtils.getJsonInt(state, "type", 0);
		// The state type must be 9; anything else, including a missing type (read as 0), yields no
		// task.
		if (type != 9) return null;
		Channel channel = ChannelManager.getChannelById(context, CommonUtils.getJsonString(state, "channelId", null));
		if (channel == null || channel.typeId != 101) return null;
		// fetchType defaults to 9 when it is absent, so a state holding only type and channelId
		// gives a task that does work.
		return new UserDetailTask(channel, CommonUtils.getJsonInt(state, "fetchType", 9));
	}

	public static String getTaskId(Context context, JsonNode state) {
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 9) return null;
		Channel channel = ChannelManager.getChannelById(context, CommonUtils.getJsonString(state, "channelId", null));
		if (channel == null || channel.typeId != 101) return null;
		// The id is keyed by the channel's account, not its id. For example, account "user1" with
		// the default fetchType gives "Task101:user1:9". The same checks as createInstance make it
		// null for states that build no task.
		return "Task101:" + channel.account + ":" + CommonUtils.getJsonInt(state, "fetchType", 9);
	}

	@Override
	public void onCreate(TaskMarker marker) {
		if (Log.D()) Log.d(TAG, "onCreate");
	}

	@Override
	public JsonNode getTaskState() {
		// Created lazily as an empty JSON object, so callers never get null.
		if (state == null) {
			state = CommonUtils.newObjectNode();
		}
		return state;
	}

	@Override
	public void setTaskState(JsonNode state) {
		this.state = state;
	}

	@Override
	public long getSuccInterval() {
		return SUCC_INTERVAL;
	}

	@Override
	public long getFailInterval() {
		return FAIL_INTERVAL;
	}

	@Override
	public boolean requireWifi() {
		return false;
	}

	@Override
	public String getChannelId() {
		return channel._id;
	}
}
