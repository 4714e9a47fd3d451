/*
 * Drains a persisted queue of pending user actions against each item's channel: status posts,
 * uploads, deletions, reposts, comments, replies, direct messages, follows, favorites, and image
 * or page preloads that need wifi. processQueue reads the queue and handles the items in order,
 * trying each action up to the item's retry count and stopping at the first Boolean true. A true
 * result removes the item and ends the pass, and a null result also ends the pass. Any other
 * result marks the item as an error and moves on. run returns true only when the queue is empty
 * afterwards.
 */
package com.rennozo.cleanup;

import android.content.Context;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.TaskItem;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.Task;
import com.rennozo.service.TaskMarker;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceDownloader;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class PendingActionTask implements Task {
    
    private static final String TAG = "RennoZo." + PendingActionTask.class.getSimpleName();
    
    /**
     * Always "Task205:205", since create builds instances only for type 205.
     */
    private final String taskKey;
    private JsonNode taskState;
    
    private PendingActionTask(int taskCode) {
        this.taskKey = buildKey(taskCode);
    }
    
    public static Task create(Context context, JsonNode taskState) {
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 205) return null;
        
        return new PendingActionTask(taskCode);
    }
    
    public static String keyOf(Context context, JsonNode taskState){
        
        int taskCode = CommonUtils.getJsonInt(taskState, "type", 0);
        
        if (taskCode != 205) return null;
        
        return buildKey(taskCode);
    }
    
    private static String buildKey(int taskCode){
        return "Task205:" + taskCode;
    }
    
    /**
     * Any exception from processQueue is logged and turns into false; this includes a failed
     * Context cast, an IOException and a NumberFormatException from a non-numeric id.
     */
    @Override
    public boolean run(TaskMarker taskMarker){
        
        if (Log.D()) Log.d(TAG, "start sync msg");
        boolean success = false;
        try {
            success = processQueue((Context)taskMarker);
        } catch (Exception e) {
            if (Log.E()) Log.e(TAG, e.getMessage(), e);
        }
        return success;
    }
    
    private boolean processQueue(Context context) throws IOException{
        // An empty queue needs no work and counts as success.
        ArrayList<TaskItem> taskItems = TaskQueueManager.getInstance(context).getTasks();
        if(taskItems.size() == 0){
            return true;
        }
        for(TaskItem task : taskItems){
            Object object = null;
            // The channel is looked up per item from the item's channelId and passed on to the
            // action calls unchecked.
            Channel channel = ChannelManager.getChannelById(context, task.channelId);
            // Each item's payload is a JSON string parsed here; through the defaults below, fields
            // missing from it read as an empty string.
            JsonNode taskState = CommonUtils.parseJson(task.content);
            // The number of attempts per action. Zero or less means no attempt, so object stays
            // null and the pass ends with the item still queued; the preload and unknown types are
            // the exception, as they remove the item regardless.
            int retryTimes = task.retryCount;

            switch (task.taskType){
            case 3:{
                // POST WEIBO
                String content = CommonUtils.getJsonString(taskState, "content", "");
                // object keeps the last attempt's result, so after every attempt fails it holds
                // the final failure value.
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.sendStatus(context, channel, content);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 4:{
                // upload pic
                String content = CommonUtils.getJsonString(taskState, "content", "");
                String filepath = CommonUtils.getJsonString(taskState, "filepath", "");
                for(int i=0; i < retryTimes; i++){
                    // A missing or empty filepath falls back to a plain text post, the same call
                    // type 3 makes.
                    if (filepath == null || filepath.equals("")){
                        object = WeiboMessages.sendStatus(context, channel, content);
                    }else{
                        object = WeiboMessages.uploadStatus(context, channel, content, new File(filepath));
                    }
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 5:{
                String deleteId = CommonUtils.getJsonString(taskState, "sid", "");
                // DELETE WEIBO
                for(int i=0; i < retryTimes; i++){
                    // An empty or non-numeric sid makes Long.parseLong throw, which aborts the
                    // whole pass rather than just this item.
                    object = WeiboMessages.destroyStatus(context, channel, Long.parseLong(deleteId));
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 6:{
                String repostContent = CommonUtils.getJsonString(taskState, "content", "");
                String repostId = CommonUtils.getJsonString(taskState, "sid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.repost(context, channel, repostId, repostContent);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 7:{
                String commentContent = CommonUtils.getJsonString(taskState, "content", "");
                String commentId = CommonUtils.getJsonString(taskState, "sid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.updateWeiboComment(context, channel, commentContent, commentId, null);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 8:{
                String deleteCommentId = CommonUtils.getJsonString(taskState, "sid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.destroyWeiboComment(context, channel, Long.parseLong(deleteCommentId));
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 9:{
                String replyContent = CommonUtils.getJsonString(taskState, "content", "");
                String replyCommentId1 = CommonUtils.getJsonString(taskState, "sid", "");
                String replyCommentId2 = CommonUtils.getJsonString(taskState, "cid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.reply(context, channel, replyCommentId1, replyCommentId2, replyContent);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 10:{
                // preload an image unless it is already cached
                if(!AppStatusUtil.hasWifi) {
                    object = null;
                    break;
                }
                // This "type" belongs to the payload and is passed to downloadImage, defaulting to
                // 1; it is not the item's task type.
                int type = CommonUtils.getJsonInt(taskState, "type", 1);
                String imageUrl = CommonUtils.getJsonString(taskState, "url", "");
                // An image already cached skips the download; a return above zero counts as a
                // finished download.
                if(!ImageUtils.hasCachedFile(context, imageUrl)){
                    for (int i=0; i < retryTimes; i++){
                        if(ResourceDownloader.downloadImage(context, channel, imageUrl, type, true) > 0){
                            break;
                        }
                    }
                }
                // The item is removed whether or not any download worked, and the null result then
                // ends the pass.
                TaskQueueManager.getInstance(context).removeTask(task.id);
                object = null;
                break;
            }
            case 11:{
                String directMessageContent = CommonUtils.getJsonString(taskState, "content", "");
                String directMessageId = CommonUtils.getJsonString(taskState, "userid", "");
                for(int i=0; i < retryTimes; i++){
                    // Retries stop at Boolean true, or at once on a WeiboException whose status
                    // code is anything other than -1; only -1 is retried. The exception is not
                    // Boolean true, so the item is then marked as an error.
                    object = WeiboMessages.sendDirectMessage(context, channel, directMessageId, directMessageContent);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                    else if(object instanceof WeiboException && ((WeiboException) object).getStatusCode() != -1){
                        break;
                    }
                }
                break;
            }
            case 12:{
                String deleteDirectMessageId = CommonUtils.getJsonString(taskState, "sid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.destroyDirectMessage(context, channel, deleteDirectMessageId);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 13:{
                String followUserId = CommonUtils.getJsonString(taskState, "userid", "");
                for(int i=0; i < retryTimes; i++){
                    // Follows use the same status-code rule as direct messages: a WeiboException
                    // with a code other than -1 ends the retries.
                    object = WeiboMessages.follow(context, channel, followUserId);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                    else if(object instanceof WeiboException && ((WeiboException) object).getStatusCode() != -1){
                        break;
                    }
                }
                break;
            }
            case 14:{
                String dofollowUserId = CommonUtils.getJsonString(taskState, "userid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.unfollow(context, channel, dofollowUserId);
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 15:{
                String favId = CommonUtils.getJsonString(taskState, "sid", "");
                for(int i=0; i < retryTimes; i++){
                    // Favorites also stop retrying on a WeiboException whose status code is not
                    // -1.
                    object = WeiboMessages.createFavorite(context, channel, Long.parseLong(favId));
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                    else if(object instanceof WeiboException && ((WeiboException) object).getStatusCode() != -1){
                        break;
                    }
                }
                break;
            }
            case 16:{
                String unfavId = CommonUtils.getJsonString(taskState, "sid", "");
                for(int i=0; i < retryTimes; i++){
                    object = WeiboMessages.destroyFavorite(context, channel, Long.parseLong(unfavId));
                    if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                        break;
                    }
                }
                break;
            }
            case 17:{
                // ids are sent in batches of 19
                String sid = CommonUtils.getJsonString(taskState, "sid", "");
                // Ids arrive comma-separated in sid; an empty sid splits into one empty id.
                String[] deleteDMPostIds = sid.split(",");
                // index is the number of ids, so the loop runs once per id.
                int index = deleteDMPostIds.length;
                
                StringBuffer ids = new StringBuffer();
                int times = 0;
                boolean batchFailed = false;
                Object failedResult = null;
                // The ids are comma-joined and the trailing comma is dropped before each send.
                // Example: 45 ids go out as 19 and 19, then the remaining 7 after the loop. The
                // first failed batch's result decides what happens to the item, else the last one's.
                for(int i=0; i<index; i++){
                    times++;
                    ids.append(deleteDMPostIds[i]);
                    ids.append(",");
                    if(times >= 19){
                        // Drops the trailing comma, so "1,2," is sent as "1,2".
                        ids.deleteCharAt(ids.length() - 1);
                        for(int j=0; j < retryTimes; j++){
                            object= WeiboMessages.destroyDirectMessages(context, channel, ids.toString());
                            if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                                break;
                            }
                        }
                        // Only the first failing batch is remembered; later batches still run.
                        if(!batchFailed && !(object instanceof Boolean && ((Boolean) object).booleanValue())){
                            batchFailed = true;
                            failedResult = object;
                        }
                        // A fresh buffer for each batch keeps earlier ids out of the next request.
                        times = 0;
                        ids = new StringBuffer();
                    }
                }
                // When the count is an exact multiple of 19, the buffer is empty here and no
                // further batch is sent.
                if(ids.length() > 0){
                    ids.deleteCharAt(ids.length() - 1);
                    for(int j=0; j < retryTimes; j++){
                        object = WeiboMessages.destroyDirectMessages(context, channel, ids.toString());
                        if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                            break;
                        }
                    }
                }
                // When no full batch failed, object holds the last batch's result: the short tail
                // batch, or for an exact multiple of 19 the last full one.
                if(batchFailed){
                    object = failedResult;
                }
                break;
            }
            case 18:{
                // Same wifi rule as the image preload: without wifi the item stays and the pass
                // ends.
                if(!AppStatusUtil.hasWifi) {
                    object = null;
                    break;
                }
                String htmlUrl = CommonUtils.getJsonString(taskState, "url", "");
                // Here the payload's "type" is read as a boolean and passed as includeImage,
                // defaulting to true.
                boolean includeImage = CommonUtils.getJsonBoolean(taskState, "type", true);
                
                for (int i=0; i < retryTimes; i++){
                    if(ResourceDownloader.downloadHtmlWithRetry(context, channel, htmlUrl, true, includeImage) > 0){
                        break;
                    }
                }
                // As with the image preload, the item leaves the queue whatever the download
                // result.
                TaskQueueManager.getInstance(context).removeTask(task.id);
                object = null;
                break;
            }
            default:
                // Unknown task types are dropped from the queue and end the pass.
                if(Log.W()) Log.w(TAG, "no that taskType" + task.taskType);
                TaskQueueManager.getInstance(context).removeTask(task.id);
                object = null;
                break;
            }
            // Null covers the no-wifi cases, finished preloads, unknown types, zero retry counts
            // and any action call that returned null; the remaining items wait for a later run.
            if(object == null){
                break;
            }
            else if(object instanceof Boolean && ((Boolean) object).booleanValue()){
                // A success also ends the pass, so each run completes at most one action; with
                // items still queued, run then returns false.
                TaskQueueManager.getInstance(context).removeTask(task.id);
                break;
            }
            else{
                // Failed items are marked as errors and the loop goes on to the next one.
                TaskQueueManager.getInstance(context).setErrorTask(task.id);
            }
        }
        // Example: two sendable items need two runs, since the first run removes one, stops, and
        // returns false with one left.
        return TaskQueueManager.getInstance(context).getTasks().size() == 0;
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
        // Three minutes, against the 30 seconds in getFailInterval.
        return 180 * 1000;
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
