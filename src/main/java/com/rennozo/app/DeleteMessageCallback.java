/*
 * On confirmation, removes a message locally at once and then queues a fast sync task for its
 * channel. DeleteResultCallback shows a toast when that task reports success.
 */
package com.rennozo.app;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.TaskItem;
import com.rennozo.data.UMessage;
import com.rennozo.storage.MessageStore;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.TaskSyncManager;

import org.codehaus.jackson.JsonNode;

class DeleteMessageCallback implements IDialogCallback {
	final MessageRowFiller owner;
	final String messageId;
	DeleteMessageCallback(MessageRowFiller filler, String id) {
		owner = filler;
		messageId = id;
	}
	@Override
	public void onCancel() {
	}
	@Override
	public void onOk() {
		// Nothing happens unless the id, the stored message and its channel all resolve, so a
		// message with no matching channel is left in place.
		if (messageId != null) {
			UMessage msg = MessageUtil.getMessageById(owner.host.activity, messageId);
			if (msg != null) {
				Channel channel = ChannelManager.getChannelByMessage(owner.host.activity, msg);
				if (channel != null) {
					// Local removal runs in this order: cache, inbox row, the popup's id list,
					// then a list refresh and a fling to the next page so the deleted page leaves
					// view.
					MessageUtil.removeCachedMessage(messageId);
					MessageStore.getInstance(owner.host.activity).deleteFromInbox(msg._id);
					
					owner.host.messageIds.remove(messageId);
					owner.host.refreshList();
					owner.host.mediator.flingToNext();
					
					// The task id is built from the channel id and the current time, so deletes
					// made at different moments get different ids.
					TaskItem t = new TaskItem();
					Long now = System.currentTimeMillis();
					t.id = channel._id + now;
					t.created = now;
					t.channelId = channel._id;
					t.taskType = 5;
					t.retryCount = 5;
					
					// The payload is a JSON object whose sid field holds the message's inner id.
					JsonNode n = CommonUtils.newObjectNode();
					CommonUtils.putJsonString(n, "sid", msg.innerId);
					t.content = n.toString();
	
					TaskSyncManager
							.getInstance(owner.host.activity)
							.addFastTask(t.id, t, new DeleteResultCallback(this));
				}
			}
		}
	}
	
}
