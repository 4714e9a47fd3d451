/*
 * Fetches a channel's mentions, caches each returned message with its thumbnail, avatar and, when
 * allowed, its middle-size image, and records the covered id and time range as a Timeline through
 * ChannelManager. run acts only when the marker is also a Context and fetchType is 3.
 * fetchWeiboMention(Context) then picks a first fetch, a fetch of newer mentions or a fetch of
 * older pages, based on the stored timeline, wifi state and preferences. Each path goes through
 * fetchWeiboMention(Context, Paging), which returns null on a request error, the shared
 * EMPTY_TIMELINE on an empty list, or a new Timeline. Instances come only from createInstance, and
 * getTaskId(Context, JsonNode) derives the same ID without building a task.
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

public class MentionTask implements Task {
    private static final String TAG = "RennoZo." + MentionTask.class.getSimpleName();

    private static final long SUCC_INTERVAL = 2 * 60 * 1000; //抓取(提及)成功后下次抓取的间隔, 2分钟
    private static final long FAIL_INTERVAL = 30 * 1000; //抓取(提及)失败后下次重试的间隔, 30秒
    private static final long FETCHNEW_INTERVAL = 5 * 60 * 1000; //抓取(提及)最新数据的间隔, 5分钟
    /**
     * Sentinel for an empty response that callers test with ==; it is never passed to
     * ChannelManager.addTimeline, and fetchMiddleWeiboMention swaps it for a fresh Timeline before
     * changing any fields.
     */
    private static final Timeline EMPTY_TIMELINE = new Timeline();
    /**
     * Preference key checked only off wifi; when it is false (default true), no fetch happens at
     * all.
     */
    private static final String DOWNLOAD_3G = "checkbox_preference_3g";
    /**
     * Preference key that, together with wifi, gates middle-size image preloads; default true.
     */
    private static final String DOWNLOAD_MIDDLE_PICTURE = "checkbox_preference_wifi_middle_picture";
    
    /**
     * Per-task state set through setTaskState; getTaskState creates an empty object node on
     * demand, so it never returns null.
     */
    private JsonNode state;
    private Channel channel;
    private int fetchType;
    private final String taskId;

    /**
     * taskId is built here in the same format that getTaskId(Context, JsonNode) returns, so both
     * give the same ID for a given channel and fetchType.
     */
    private MentionTask(Channel channel, int fetchType) {
        this.channel = channel;
        this.fetchType = fetchType;
        this.taskId = getTaskId(channel, fetchType);
    }

    @Override
    public boolean run(TaskMarker marker) {
        if (Log.D()) {
            Log.d(TAG, "MentionsTask run");
        }
        boolean succ = false;
        if (marker instanceof Context) {
            Context context = (Context)marker;
            // Any other fetchType, or a marker that is not a Context, does no work and returns
            // false.
            if (fetchType == 3) {
                succ = fetchWeiboMention(context);
            }
        }

        return succ;
    }

    /**
     * Saves each usable status as a message, preloads its images and folds its id and message time
     * into min/max bounds. Statuses that are null, have null text, have id <= 0 or fail to save
     * are skipped.
     */
    private Timeline fetchWeiboMention(Context context, Paging paging) {
        ArrayList<Status> statuses = WeiboMessages.getWeiboMentions(context, channel, paging);
        if (statuses == null) {
            return null;
        }
        final int size = statuses.size();
        if (size == 0) {
            return EMPTY_TIMELINE;
        }

        // The bounds start inverted, so the first counted status sets both ends. Example: ids 105,
        // 102 and 110 give minId 102 and maxId 110. If no status has messageTime > 0, maxId stays
        // Long.MIN_VALUE, and callers test for that to spot a timeline with no data.
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        long maxId = Long.MIN_VALUE;
        long minId = Long.MAX_VALUE;
        UMessage message;
        Status status;
        for (int i = 0; i < size; i++) {
            status = statuses.get(i);
            if (status == null || status.text == null) {
                continue;
            }
            long id = status.id;
            if (id <= 0) {
                continue;
            }
            
            message = WeiboMessages.saveStatusMessage(context, channel, status, 118, true);
            if (message == null) {
                continue;
            }

            // Traffic and cache counters are updated only for statuses that were saved, and image
            // traffic is added only when a preload reports a positive length.
            AppStatusUtil.addTrafficForObject(context, status);
            AppStatusUtil.onMessageCached(context);
            int len = WeiboMessages.preloadThumbnail(context, message, channel);
            if (len > 0) {
                AppStatusUtil.addTraffic(context, len);
                AppStatusUtil.onImageCached(context);
            }

            //按设置提前缓存中等图片
            if (CommonUtils.getDefaultBoolean(context, DOWNLOAD_MIDDLE_PICTURE, true) && AppStatusUtil.hasWifi) {
                len = WeiboMessages.preloadMiddleImage(context, message, channel);
                if (len > 0) {
                    AppStatusUtil.addTraffic(context, len);
                    AppStatusUtil.onImageCached(context);
                }
            }

            len = WeiboMessages.preloadAvatar(context, message, channel);
            if (len > 0) {
                AppStatusUtil.addTraffic(context, len);
                AppStatusUtil.onImageCached(context);
            }

            // A saved status without a positive message time still has its images preloaded, but
            // it does not widen the id or time bounds.
            if (message.messageTime > 0) {
                if (id > maxId) {
                    maxId = id;
                }
                if (id < minId) {
                    minId = id;
                }
                if (message.messageTime > endTime) {
                    endTime = message.messageTime;
                }
                if (message.messageTime < startTime) {
                    startTime = message.messageTime;
                }
            }
        }
        if (Log.D()) {
            Log.d(TAG, "fetchWeiboMentions minId=" + minId + " maxId=" + maxId);
        }
        return new Timeline(3, startTime, endTime, minId, maxId, System.currentTimeMillis());
    }

    
    /**
     * 第一次抓取提及数据, 因检测到数据库及内存里在该频道无记录
     * @param context
     * @return 返回true表示"成功", 返回false表示"失败"需要重试
     */
    private boolean firstFetchWeiboMention(Context context) {
        if (Log.D()) {
            Log.d(TAG, "firstFetchFriendTimeline");
        }
        
        Paging paging = new Paging();
        paging.count = 20;
        
        Timeline timeline = fetchWeiboMention(context, paging);
        // Only a request error counts as failure; an empty response still returns true.
        if (timeline == null) { //request error
            return false;
        }
        
        // A timeline is stored only when at least one status was counted, that is when dataMaxId
        // moved off Long.MIN_VALUE.
        if (timeline != EMPTY_TIMELINE && timeline.dataMaxId != Long.MIN_VALUE) {
            ChannelManager.addTimeline(context, channel, timeline);
        }
        return true;
    }
    
    /**
     * 抓取最新提及数据(只能抓取到由最新数据和上次抓取到的最大数据之间的数据)
     * @param context
     * @param lastTimeline 上次的提及数据对象信息
     * @return 返回true表示"成功", 返回false表示"失败"需要重试
     */
    private boolean fetchRecentWeiboMention(Context context, Timeline lastTimeline) {
        if (Log.D()) {
            Log.d(TAG, "fetchRecentFriendTimeline");
        }
        
        Paging paging = new Paging();
        // Set one below the stored highest id. With dataMaxId 500 the request asks for mentions
        // after 499, so id 500 can come back again and the new range overlaps the stored one.
        paging.sinceId = lastTimeline.dataMaxId - 1;
        paging.count = 10;
        
        Timeline timeline = fetchWeiboMention(context, paging);
        if (timeline == null) {
            return false;
        }
        
        if (timeline != EMPTY_TIMELINE && timeline.dataMaxId != Long.MIN_VALUE) {
            ChannelManager.addTimeline(context, channel, timeline);
        }
        return true;
    }
    
    /**
     * Pages backwards from the stored lowest id and, on success, always stores a timeline merged
     * with lastTimeline so that the upper end already known is kept.
     */
    private boolean fetchMiddleWeiboMention(Context context, Timeline lastTimeline) {
        if (Log.D()) {
            Log.d(TAG, "fetchMiddleFriendTimeline");
        }

        Paging paging = new Paging();
        paging.count = 20;
        paging.maxId = lastTimeline.dataMinId;

        Timeline timeline = fetchWeiboMention(context, paging);
        if (timeline == null) {
            return false;
        }

        if (timeline == EMPTY_TIMELINE || timeline.dataMaxId == Long.MIN_VALUE) {
            // 没有取到有效数据时, 以同一maxId强制再抓取2条提及
            if (Log.D()) {
                Log.d(TAG, "fetchMiddleFriendTimeline force fetch 2 messages");
            }
            
            paging = new Paging();
            paging.count = 2;
            paging.maxId = lastTimeline.dataMinId;
            timeline = fetchWeiboMention(context, paging);
            
            if (timeline == null) { //request error
                return false;
            }
        }

        if (timeline == EMPTY_TIMELINE) {
            //为空结果构造一个不含数据的时间线
            timeline = new Timeline(3, Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE,
                    Long.MIN_VALUE);
        }

        // dataMinId 0 makes the dataMinId > 0 check in fetchWeiboMention(Context) fail, so an
        // empty older page stops further backward fetches.
        if (timeline.dataMaxId == Long.MIN_VALUE) {
            // 返回的数据为0条时, 沿用上次的时间线信息
            if (Log.W()) {
                Log.w(TAG, "mergeTimeline timeline1.startTime=" + lastTimeline.startTime);
                Log.w(TAG, "mergeTimeline timeline1.endTime=" + lastTimeline.endTime);
            }
            timeline.dataMaxId = lastTimeline.dataMaxId;
            timeline.dataMinId = 0;
            timeline.endTime = lastTimeline.endTime;
            timeline.startTime = lastTimeline.startTime;
            
        } else {
            //try to merge timelines
            if (timeline.dataMaxId <= lastTimeline.dataMaxId) {
                if (Log.D()) {
                    Log.d(TAG, "fetchMiddleFriendTimeline merge minId1=" + lastTimeline.dataMinId + " maxId1="
                            + lastTimeline.dataMaxId);
                }
                timeline.dataMaxId = lastTimeline.dataMaxId;
                timeline.endTime = lastTimeline.endTime;
            }
        }
        
        //保存最后抓取的数据信息
        ChannelManager.addTimeline(context, channel, timeline);
        return true;
    }
    
    private boolean fetchWeiboMention(Context context) {
        boolean succ = true;
        
        // Branch order matters. With no timeline, a first fetch runs. Without wifi, only recent
        // mentions are fetched, and only if the 3G preference (default true) is on. On wifi,
        // recent mentions are fetched once FETCHNEW_INTERVAL has passed since
        // launchTime; otherwise older pages are fetched while dataMinId > 0. A skipped fetch
        // counts as success.
        Timeline lastTimeline = channel.getFirstTimeline(3);
        if (lastTimeline == null) {
            succ = firstFetchWeiboMention(context);
            
        } else if (!AppStatusUtil.hasWifi) {
            if (CommonUtils.getDefaultBoolean(context, DOWNLOAD_3G, true)) {
                succ = fetchRecentWeiboMention(context, lastTimeline);
            }
        } else if (System.currentTimeMillis() - lastTimeline.launchTime > FETCHNEW_INTERVAL) {
            succ = fetchRecentWeiboMention(context, lastTimeline);
        } else if (lastTimeline.dataMinId > 0){
            succ = fetchMiddleWeiboMention(context, lastTimeline);
        }
        
        return succ;
    }

    /**
     * Returns null unless the node's type is 3 and channelId names an existing channel whose
     * typeId is 101. fetchType defaults to 3, the only value run acts on.
     */
    public static Task createInstance(Context context, JsonNode node) {
        Task task = null;
        int type = CommonUtils.getJsonInt(node, "type", 0);
        if (type == 3) {
            String channelId = CommonUtils.getJsonString(node, "channelId", null);
            Channel channel = ChannelManager.getChannelById(context, channelId);
            if (channel != null) {
                if (channel.typeId == 101) {
                    int fetchType = CommonUtils.getJsonInt(node, "fetchType", 3);
                    return new MentionTask(channel, fetchType);
                }
            }
        }
        return task;
    }
    

    /**
     * 获取描述该任务的一段字符串形式ID, 该ID唯一标识该任务
     * @param context
     * @param node
     * @return
     */
    public static String getTaskId(Context context, JsonNode node) {
        String taskId = null;
        int type = CommonUtils.getJsonInt(node, "type", 0);
        if (type == 3) {
            String channelId = CommonUtils.getJsonString(node, "channelId", null);
            Channel channel = ChannelManager.getChannelById(context, channelId);
            if (channel != null) {
                if (channel.typeId == 101) {
                    int fetchType = CommonUtils.getJsonInt(node, "fetchType", 3);
                    taskId = getTaskId(channel, fetchType);
                }
            }
        }
        return taskId;
    }
    
    /**
     * The format is Task101:<account>:<fetchType>; for example, account abc with fetchType 3 gives
     * Task101:abc:3.
     */
    private static String getTaskId(Channel channel, int fetchType) {
        StringBuilder builder = new StringBuilder();
        builder.append("Task101:");
        builder.append(channel.account).append(":");
        builder.append(fetchType);
        return builder.toString();
    }
    

    public String getTaskId() {
        return taskId;
    }

    @Override
    public void onCreate(TaskMarker marker) {
        if (Log.D()) {
            Log.d(TAG, "onCreate");
        }
    }
    
    @Override
    public long getSuccInterval() {
        // Without wifi the interval is five times longer: 10 minutes instead of 2.
        if (AppStatusUtil.hasWifi) {
            return SUCC_INTERVAL;
        }
        return SUCC_INTERVAL * 5;
    }

    @Override
    public long getFailInterval() {
        // The retry interval is fixed at 30 seconds whatever the network state.
        return FAIL_INTERVAL;
    }

    @Override
    public JsonNode getTaskState() {
        if (state == null) {
            state = CommonUtils.newObjectNode();
        }
        return state;
    }

    @Override
    public void setTaskState(JsonNode node) {
        state = node;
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
