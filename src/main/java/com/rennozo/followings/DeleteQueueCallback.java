/*
 * Confirmation callback that deletes a message by queuing it. On OK it removes the message from
 * the cache, the inbox store and the owner's id list at once. It then hands a type 5 task carrying
 * the message's innerId to TaskSyncManager and refreshes the list; DeleteQueueListener reports
 * when the task ends.
 */
package com.rennozo.followings;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.TaskItem;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.MessageStore;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.TaskSyncManager;

import org.codehaus.jackson.JsonNode;

class DeleteQueueCallback implements IDialogCallback {
    final MessageListFragment owner;
    final String messageId;
    
    DeleteQueueCallback(MessageListFragment owner, String messageId) {
        this.owner = owner;
        this.messageId = messageId;
    }

    @Override
    public void onOk() {
        if (messageId == null) {
            return;
        }
        UMessage message = MessageUtil.getMessageById(owner.getActivity(), messageId);
        if (message == null) {
            return;
        }
        Channel ac = ChannelManager.getChannelByMessage(owner.getActivity(), message);
        if (ac == null) {
            return ;
        }
        
        // Local removal happens before the queued delete runs, so the list updates immediately.
        MessageUtil.removeCachedMessage(messageId);
        MessageStore.getInstance(owner.getActivity()).deleteFromInbox(message._id);
        owner.msgIds.remove(messageId);
            
        TaskItem td = new TaskItem();
        Long ts = System.currentTimeMillis();
        // The channel id followed by the current millis makes the task id, which is also the key
        // passed to addFastTask.
        td.id = ac._id + ts;
        td.created = ts;
        td.channelId = ac._id;
        td.taskType = 5;
        td.retryCount = 5;
        JsonNode params = CommonUtils.newObjectNode();
        // The task content is a JSON object holding the message's innerId under "sid".
        CommonUtils.putJsonString(params, "sid", message.innerId);
        td.content = params.toString();
        TaskSyncManager.getInstance(owner.getActivity()).addFastTask(td.id, td, new DeleteQueueListener(this));
            
        owner.refreshList();
    }
    
    @Override
    public void onCancel() {
    }
}
