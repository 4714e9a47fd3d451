/*
 * Scheduled task with type code 201 that prunes old inbox messages. run takes the store's message
 * cutoff, pulls it back to no later than 36 hours ago, and asks the store for the largest inner id
 * since that cutoff. When an id exists, every channel's timelines are updated with the cutoff and
 * that id, and then old inbox messages are trimmed. run returns the trim result, or false when no
 * id is found or anything throws.
 */
package com.rennozo.cleanup;

import android.content.Context;

import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.storage.MessageStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class MessageCleanTask implements Task {
    
    private static final String TAG = "RennoZo." + MessageCleanTask.class.getSimpleName();
    
    private final String taskKey;
    
    private JsonNode taskState;
    
    /**
     * Private; create builds it only for type 201, so the key is always "Task201:201".
     */
    private MessageCleanTask(int taskCode) {
        this.taskKey = buildKey(taskCode);
    }
    
    public static Task create(Context context, JsonNode taskState) {
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 201) return null;
        
        return new MessageCleanTask(taskCode);
    }
    
    public static String keyOf(Context context, JsonNode taskState){
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 201) return null;
        
        return buildKey(taskCode);
    }
    
    private static String buildKey(int taskCode){
        return "Task201:" + taskCode;
    }
    
    @Override
    public boolean run(TaskMarker taskMarker){
        try{
            String dataId = null;
            boolean isDeleted = false;
            long messageCutoffTime = 0;
            // The Context cast sits inside the try, so a marker that is not a Context ends in the
            // catch and run returns false.
            Context context = (Context)taskMarker;
            MessageStore messageStore  = MessageStore.getInstance(context);
            messageCutoffTime = messageStore.getMessageTimeThreshold();
            if (Log.D()) Log.d(TAG, "timerdelete is run" + messageCutoffTime);
            // Zero means no cutoff is set; the run counts as success without touching any store.
            if(messageCutoffTime == 0){ 
                return true;
            }
            // messages are kept for at most 36 hours
            long threshold = System.currentTimeMillis() - 1000L * 60 * 60 * 36;
            // Example: a stored cutoff 2 hours ago is moved back to 36 hours ago, while one 50
            // hours ago stays, so the earlier of the two times is always used.
            if(messageCutoffTime > threshold){
                messageCutoffTime = threshold;
                if (Log.D()) Log.d(TAG, "yesterday get message more than 1000 ");
            }
            dataId = messageStore.getMaxInnerIdSince(messageCutoffTime);
            if (Log.D()) Log.d(TAG, "dataId is " + dataId);
            // With no id, nothing is updated or trimmed and run returns false.
            if(dataId != null){
                // Timelines are updated first, with the same cutoff and id, and only then are the
                // inbox messages trimmed.
                cleanChannels(context, messageCutoffTime, dataId);
                isDeleted = messageStore.trimOldInboxMessages(messageCutoffTime);
            }
            return isDeleted;
        }catch(IndexOutOfBoundsException e){
            if (Log.E()) Log.e(TAG, e.getMessage(), e);
        }catch(Exception e){
            if (Log.E()) Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    private void cleanChannels(Context context, long messageCutoffTime, String dataId) {
        // A null channel list skips the timeline update, but the trim in run still follows.
        ArrayList<Channel> channels = ChannelManager.getChannels(context);
        if(channels == null) return;
        for (Channel channel : channels) {
            if (Log.D()) Log.d(TAG, "remove time " + channel.account);
            ChannelManager.updateTimelines(context, channel, messageCutoffTime, dataId, 1);
        }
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
        return 30 * 1000;
    }

    @Override
    public long getSuccInterval() {
        return 180 * 60 * 1000; //NOTE: 3 hours
    }

    @Override
    public String getChannelId() {
        return null;
    }

    @Override
    public boolean requireWifi() {
        return false;
    }

}
