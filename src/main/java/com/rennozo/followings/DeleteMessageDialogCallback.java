/*
 * On confirmation, handles each message that queryPrivateMessages returns for the chosen message's
 * sender and recipient. Each one is dropped from the message cache and the inbox store, and its
 * inner id is collected. The collected ids go to runBatchTask for the message's channel, and then
 * the fragment removes its current item and refreshes the adapter. Cancel does nothing.
 */
package com.rennozo.followings;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import com.rennozo.util.IDialogCallback;

import java.util.ArrayList;

class DeleteMessageDialogCallback implements IDialogCallback {
	final MessageListFragment fragment;
	final UMessage message;

	DeleteMessageDialogCallback(MessageListFragment fragment, UMessage message) {
		this.fragment = fragment;
		this.message = message;
	}

	@Override
	public void onOk() {
		Channel channel = ChannelManager.getChannelByMessage(fragment.activity, message);
		ArrayList<UMessage> list = MessageStore.getInstance(fragment.activity).queryPrivateMessages(message.sender, message.to);
		ArrayList<String> list2 = new ArrayList<String>();
		// When the query returns null, the batch task, cache removal and list refresh are all
		// skipped.
		if (list != null) {
			for (UMessage msg : list) {
				list2.add(msg.innerId);
				MessageUtil.removeCachedMessage(msg._id);
				MessageStore.getInstance(fragment.activity).deleteFromInbox(msg._id);
			}

			fragment.runBatchTask(channel, this.message, list2);
			CacheStore.getInstance(fragment.activity).removeDirect(fragment.currentMsgId);
			fragment.removeMessage(fragment.currentMsgId);
			fragment.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCancel() {
		/* do nothing */
	}
}
