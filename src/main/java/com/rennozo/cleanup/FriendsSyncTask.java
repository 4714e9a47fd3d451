/*
 * Keeps one channel's cached list of followed users current, as a scheduled task. On most runs,
 * run pages through the newest followings 200 at a time and caches users until it meets one
 * already cached. On every eighth counted run it instead drops stale entries and reloads all
 * followings under a fresh sync serial. The run counter lives in the JSON task state passed in
 * through setTaskState, and run writes it back only when the run succeeds. create and keyOf read
 * the same state fields and apply the same checks, so a key exists exactly when a task can be
 * built.
 */
package com.rennozo.cleanup;

import android.content.Context;

import com.rennozo.channel.weibo.FollowingsList;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class FriendsSyncTask implements Task {
    
    private static final String TAG = "RennoZo." + FriendsSyncTask.class.getSimpleName();
    
    /**
     * Has the form "Task101:<account>:<fetchType>", the same string keyOf derives from stored
     * state.
     */
    private final String taskKey;
    private Channel channel;
    /**
     * Only the value 7 makes run do any work; any other value leaves run returning false.
     */
    private int fetchType;
    
    private JsonNode taskState;
    
    public FriendsSyncTask(Channel channel, int friendsType){
        this.channel = channel;
        this.fetchType = friendsType;
        this.taskKey = buildKey(channel, fetchType);
    }
    
    @Override
    public boolean run(TaskMarker taskMarker){

        boolean success = false;
        if (Log.D()) Log.d(TAG, "SyncFriends run");
        
        try {
            if (Log.D()) Log.d(TAG, "SyncFriends run taskService");
            // The marker must also be an Android Context; any other marker makes run return false
            // without touching the state.
            if (taskMarker instanceof Context) {
                if (Log.D()) Log.d(TAG, "SyncFriends run fetchType = " + fetchType);
                Context context = (Context)taskMarker;
                if(fetchType == 7){
                    
                    // every 7th run refreshes all friends, the others only the latest
                    int times = CommonUtils.getJsonInt(taskState, "syncfriends_run_time", 0);
                    if (Log.D()) Log.d(TAG, "SyncFriends run times = " + times);

                    // The counter climbs from 0 to 7 over seven latest-only runs, so the eighth
                    // run sees 7, does the full refresh and resets it to 0.
                    if(times == 7){
                        if (Log.D()) Log.d(TAG, "update all friends");
                        refreshAllFriends(context);
                        times = 0;
                    }
                    else{
                        if (Log.D()) Log.d(TAG, "update latest friends " + times);
                        times++;
                        // Cursor -1 asks for the first page. If that fetch fails, run returns
                        // before the counter is stored, so the increment is lost and the next run
                        // retries with the old count.
                        if (!syncFollowings(context, -1/*cursor*/)) {
                            return success;
                        }
                    }
                    if (Log.D()) Log.d(TAG, "SyncFriends run times = " + times);
                    String syncSN = CommonUtils.generateUuid();
                    
                    if (Log.D()) Log.d(TAG, "SyncFriends run syncSN = " + syncSN);

                    // An exception anywhere above skips this write, so a failed full refresh
                    // leaves the counter at 7 and the next run tries the full refresh again.
                    CommonUtils.putJsonInt(taskState, "syncfriends_run_time", times);
                    success = true;

                }
            }
        } catch (Exception e) {
            if (Log.E()) Log.e(TAG, e.getMessage(), e);
        }
        
        return success;
    }
    
    /**
     * Requests pages of 200 and recurses with next_cursor until a page reaches a cached user or
     * the cursor is 0. Only a failed first fetch yields false; the result of a deeper page is not
     * checked.
     */
    private boolean syncFollowings(Context context, int cursor) {
        boolean success = true;
        FollowingsList list = WeiboMessages.fetchFriendsStatuses(context, channel, cursor, 200);
        if (list == null) {
            success = false;
        } else {
            // Stop paging once an already cached user is reached
            if (syncUsers(context, list.users) == false) {
                int next_cursor = list.next_cursor;
                if (next_cursor != 0) {
                    syncFollowings(context, next_cursor);
                }
            }
        }
        return success;
    }

    /**
     * Sync users, don't sync repetitions.
     * @param users
     * @return true once a user that is already cached is reached
     */
    private boolean syncUsers(Context context, ArrayList<User> users) {
        // Caches users in page order and stops at the first one already cached, so later users on
        // that page are not cached. A null list returns false, which lets paging go on.
        if (users != null) {
            for (User user : users) {
                if (WeiboMessages.hasCachedUser(context, channel, user) == false) {
                    WeiboMessages.cacheUser(context,channel,user,"");
                } else {
                    return true;
                }

            }
        }
        return false;
    }
    
    private void refreshAllFriends(Context context){
        // Both steps receive this one new serial, and stale removal runs before the full reload
        // from cursor -1.
        String syncSN = CommonUtils.generateUuid();
        removeStaleFriends(context,syncSN);
        reloadAllFriends(context,syncSN);
    }

    private void reloadAllFriends(Context context,String syncSN) {
        WeiboMessages.cacheAllFollowings(context, channel, -1/* cursor */, syncSN);
    }
    
    private void removeStaleFriends(Context context,String syncSN) {
        CacheStore.getInstance(context).removeStaleFriends(channel._id, syncSN);
    }

    /**
     * Returns null unless the state's type is 7 and channelId resolves to a channel with typeId
     * 101; a missing fetchType defaults to 7.
     */
    public static Task create(Context context, JsonNode taskState) {
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 7) return null;
        
        Channel channel = ChannelManager.getChannelById(context, CommonUtils.getJsonString(taskState, "channelId", null));
        int fetchType;
        if (channel == null || channel.typeId != 101) return null;
        
        fetchType = CommonUtils.getJsonInt(taskState, "fetchType", 7);
        return new FriendsSyncTask(channel, fetchType);
    }
    
    /**
     * Repeats create's checks, so it returns a key only for states that create would turn into a
     * task.
     */
    public static String keyOf(Context context, JsonNode taskState){
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 7) return null;
        
        Channel channel = ChannelManager.getChannelById(context, CommonUtils.getJsonString(taskState, "channelId", null));
        int fetchType;
        if (channel == null || channel.typeId != 101) return null;
        
        fetchType = CommonUtils.getJsonInt(taskState, "fetchType", 7);
        return buildKey(channel, fetchType);
    }
    
    private static String buildKey(Channel channel, int fetchType){
        // Example: account a1 with fetch type 7 gives "Task101:a1:7".
        return "Task101:" + channel.account + ":" + fetchType;
    }
    
    @Override
    public void onCreate(TaskMarker taskMarker) {
        if (Log.D()) Log.d(TAG, "onCreate");
    }

    @Override
    public JsonNode getTaskState() {
        if (taskState == null) {
            taskState = CommonUtils.newObjectNode();
        }
        return taskState;
    }

    @Override
    public void setTaskState(JsonNode taskState) {
        this.taskState = taskState;
    }

    @Override
    public long getFailInterval() {
        return 30 * 1000 ;
    }

    @Override
    public long getSuccInterval() {
        return 24 * 3600 * 1000; // 1 day
    }

    @Override
    public String getChannelId() {
        return channel != null ? channel._id : null;
    }

    @Override
    public boolean requireWifi() {
        return false;
    }
}
