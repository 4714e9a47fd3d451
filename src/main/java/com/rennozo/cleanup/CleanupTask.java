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
 * Trims cached web pages for task code 203: page files under the html cache folder older than 36
 * hours are deleted (their index rows are dropped when a read finds the file missing). Its key is
 * always "Task203:203".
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
        int count = deleteOlder(new File(ImageUtils.htmlDirPath), threshold);
        if (Log.D()) Log.d(TAG, "html files deleted: " + count);
        return true;
    }

    /**
     * Deletes the files under dir older than threshold, going into the yyyyMMdd and uuid-prefix
     * folders the pages are saved in; a folder nothing was added to since then goes once empty.
     */
    private static int deleteOlder(File dir, long threshold) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                boolean stale = file.lastModified() < threshold;
                count += deleteOlder(file, threshold);
                if (stale) {
                    file.delete(); // only an empty folder is deleted
                }
            } else if (file.lastModified() < threshold && file.delete()) {
                count++;
            }
        }
        return count;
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
