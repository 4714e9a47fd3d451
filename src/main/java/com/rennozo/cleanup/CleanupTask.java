package com.rennozo.cleanup;

import android.content.Context;

import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.io.File;

import org.codehaus.jackson.JsonNode;

/**
 * Trims cached web pages for task code 203: files in the html cache folder older than 36 hours are
 * deleted (their index rows are dropped when a read finds the file missing). Its key is always
 * "Task203:203".
 */
public class CleanupTask implements Task {
    
    private static final String TAG = "RennoZo." + CleanupTask.class.getSimpleName();
    
    private JsonNode taskState;
    
    private CleanupTask() {
    }
    
    public static Task create(Context context, JsonNode taskState) {
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        if (taskCode != 203) return null;
        return new CleanupTask();
    }
    
    public static String getTaskName(Context context, JsonNode taskState){
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        if (taskCode != 203) return null;
        return "Task203:" + taskCode;
    }
    
    @Override
    public boolean run(TaskMarker taskMarker){
        // pages are kept for at most 36 hours
        long threshold = System.currentTimeMillis() - 1000L * 60 * 60 * 36;
        File[] files = new File(ImageUtils.dirPath).listFiles();
        if (files == null) {
            return true;
        }
        int count = 0;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < threshold && file.delete()) {
                count++;
            }
        }
        if (Log.D()) Log.d(TAG, "html files deleted: " + count);
        return true;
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
