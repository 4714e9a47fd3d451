/*
 * Scheduled task with type code 202 that trims the image cache. run reads a cutoff time from the
 * cache store and passes trimImages the earlier of that cutoff and the moment 36 hours ago. The
 * trim result becomes the run's outcome.
 */
package com.rennozo.cleanup;

import android.content.Context;

import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import org.codehaus.jackson.JsonNode;

public class ImageCacheCleanTask implements Task {
    
    private static final String TAG = "RennoZo." + ImageCacheCleanTask.class.getSimpleName();
    
    private final String taskKey;
    
    private JsonNode taskState;
    
    /**
     * Private; instances come only from create, which accepts type 202 alone, so the key is always
     * "Task202:202".
     */
    private ImageCacheCleanTask(int taskCode) {
        this.taskKey = buildKey(taskCode);
    }
    
    public static Task create(Context context, JsonNode taskState) {
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 202) return null;
        
        return new ImageCacheCleanTask(taskCode);
    }
    
    public static String keyOf(Context context, JsonNode taskState){
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 202) return null;
        
        return buildKey(taskCode);
    }
    
    private static String buildKey(int taskCode){
        return "Task202:" + taskCode;
    }
    
    @Override
    public boolean run(TaskMarker taskMarker){
        // Precondition: the marker is a Context; any other marker throws ClassCastException out of
        // run, since nothing here catches it.
        CacheStore cacheStore  = CacheStore.getInstance((Context)taskMarker);
        long timerForImage = cacheStore.getImageCutoffTime();
        if (Log.D()) Log.d(TAG, "timerdelete is run" + timerForImage);
        // A cutoff of zero means there is nothing to trim, and the run counts as success.
        if(timerForImage == 0){ 
            return true;
        }
        // images are kept for at most 36 hours
        long threshold = System.currentTimeMillis() - 1000L * 60 * 60 * 36;
        // Example: a stored cutoff 48 hours old is earlier than the threshold and is used as is,
        // while one 10 hours old is replaced by the 36-hour threshold.
        if(timerForImage < threshold){
            if (Log.D()) Log.d(TAG, "yesterday get imageCache less than 500 ");
            return cacheStore.trimImages(timerForImage);
        }
        else{
            if (Log.D()) Log.d(TAG, "yesterday get imageCache more than 500");  
            return cacheStore.trimImages(threshold);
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
