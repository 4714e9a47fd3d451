/*
 * A wifi-only task that copies a channel's favorites into the message archive one page per run.
 * The page number is kept in the task state under PAGE, so successive runs walk deeper. The walk
 * restarts at page 1 when it meets a status already archived, an empty page, or a status
 * shouldFetch rejects. Each status is converted with type 105 and saved with its page number. Task
 * ids and instances are rebuilt from a JSON state holding type, channelId and fetchType.
 */
package com.rennozo.channel.weibo;

import android.content.Context;

import com.rennozo.data.Channel;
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

public class FavoritesTask implements Task {
	
	static final private String TAG = "RennoZo." + FavoritesTask.class.getSimpleName();
	
	/**
	 * Task-state key holding the next favorites page to fetch. It defaults to 1.
	 */
	private static final String PAGE = "syncfavorites_page";
	private Channel channel;
	private int fetchType;
	
	private FavoritesTask(Channel channel, int fetchType) {
		this.channel = channel;
		this.fetchType = fetchType;
		this.taskId = getTaskId(channel, fetchType);
	}

	@Override
	public boolean run(TaskMarker marker) {
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "FavoritesTask run");
		
		// Any exception thrown during the fetch is logged and reported as failure, so the
		// scheduler uses the fail interval.
		try {
			if (marker instanceof Context) {
				Context context = (Context) marker;
				if (fetchType == 6) return fetchFavoritesMessage(context);
			}
		} catch (Exception e) {
			if (Log.E()) Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}
	
	private boolean fetchFavoritesMessage(Context context) { 
		boolean succ = true;
		
		int page = CommonUtils.getJsonInt(state, PAGE, 1);
		
		Paging paging = new Paging();
		paging.page = page;
		
		ArrayList<Status> statuses = WeiboMessages.fetchFavorites(context, channel, paging);
		// A null list means the fetch failed. The page is left unchanged, so the same page is
		// retried.
		if (statuses == null) {
			succ = false;
		} else {
			final int count = statuses.size();
			if (count != 0) {
				final MessageStore archive = MessageStore.getInstance(context);
				for (Status status : statuses) {
					UMessage message = WeiboMessages.statusToMessage(context, channel, status, 105);
					// Hitting an already archived status means later entries were saved earlier,
					// so the walk stops here.
					if (!archive.existsInArchive(message._id)) {
						if (!shouldFetch(archive, message)) {
							// 停止抓取
							if (page != 1) CommonUtils.putJsonInt(state, PAGE, 1);
							return succ;
						}
						WeiboMessages.saveStatus(context, channel, status, page, 105, true);
					} else {
						// 已经抓完
						if (page != 1) CommonUtils.putJsonInt(state, PAGE, 1);
						return succ;
					}
				}
				// Only a page whose statuses were all new and accepted moves the walk on. For
				// example, page 3 becomes page 4.
				CommonUtils.putJsonInt(state, PAGE, page+1);
			} else {
				// 已经抓完
				if (page != 1) CommonUtils.putJsonInt(state, PAGE, 1);
			}
		}
		
		return succ;
	}
	
	/**
	 * Accepts any message while the archive holds fewer than 500 entries. After that it accepts
	 * only messages newer than 30 days. For example, with 600 archived entries, a 40-day-old
	 * message stops the walk.
	 */
	private boolean shouldFetch(MessageStore archive, UMessage message) {
		long days = 30L * 24 * 60 * 60 * 1000;
		
		int count = archive.countArchive();
		long date = System.currentTimeMillis() - days;
		
		return count < 500 || message.messageTime > date;
	}
	
	/**
	 * Returns null unless type is 6 and the channel exists with typeId 101. fetchType defaults to
	 * 6.
	 */
	public static Task createInstance(Context context, JsonNode state) {
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 6) return null;
		
		String channelId = CommonUtils.getJsonString(state, "channelId", null);
		
		Channel channel = ChannelManager.getChannelById(context, channelId);
		if (channel == null || channel.typeId != 101) return null;
		
		int fetchType = CommonUtils.getJsonInt(state, "fetchType", 6);
		return new FavoritesTask(channel, fetchType);
	}
	
	/**
	 * Repeats the createInstance checks to compute the id without building a task. The id has the
	 * form "Task101:<account>:<fetchType>".
	 */
	public static String getTaskId(Context context, JsonNode state) {		
		int type = CommonUtils.getJsonInt(state, "type", 0);
		if (type != 6) return null;

		
		String channelId = CommonUtils.getJsonString(state, "channelId", null);
		
		Channel channel = ChannelManager.getChannelById(context, channelId);
		if (channel == null || channel.typeId != 101) return null;
		
		int fetchType = CommonUtils.getJsonInt(state, "fetchType", 6);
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
		final boolean DBG = Log.D();
		
		if (DBG) Log.d(TAG, "onCreate");
	}
	
	private JsonNode state;
	
	@Override
	public JsonNode getTaskState() {
		// The state is created lazily so that PAGE reads and writes have a node to use.
		if (state == null) state = CommonUtils.newObjectNode();
		return state;
	}

	@Override
	public void setTaskState(JsonNode taskState) {
		state = taskState;
	}

	@Override
	public long getSuccInterval() {
		return SUCC_INTERVAL;
	}
	private static final long SUCC_INTERVAL = 2 * 60 * 1000;

	@Override
	public long getFailInterval() {
		return FAIL_INTERVAL;
	}
	private static final long FAIL_INTERVAL = 30 * 1000;

	@Override
	public boolean requireWifi() {
		// The scheduler is told that this task needs wifi.
		return true;
	}
	
	@Override
	public String getChannelId() {
		return channel._id;
	}

}
