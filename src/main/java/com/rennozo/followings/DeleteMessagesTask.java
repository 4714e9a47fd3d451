/*
 * Deletes a set of direct messages on a channel in the background and reports the outcome.
 * doInBackground sends the ids in comma-separated batches and collects the batches that fail.
 * onPostExecute then shows a success toast, or queues the failed ids as a type 17 task and tells
 * the user.
 */
package com.rennozo.followings;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class DeleteMessagesTask extends BackgroundTask<Void, Void, String> {
    final MessageListFragment owner;
    /**
     * Raw list; each element is cast to String when joined.
     */
    final ArrayList messageIds;
    final Channel channel;
    final UMessage message;
    
    DeleteMessagesTask(MessageListFragment owner, ArrayList messageIds, Channel channel, UMessage message) {
        this.owner = owner;
        this.messageIds = messageIds;
        this.channel = channel;
        this.message = message;
    }
    
    @Override
    protected String doInBackground(Void ... params) {
    	StringBuffer failedIds = new StringBuffer();
    	int idsSize = messageIds.size();
    	int count = 0;
    	
    	// ids are sent in batches of 19
    	StringBuffer sids = new StringBuffer();
    	for (int k = 0; k < idsSize; k ++) {
    		count ++;
    		sids.append((String) messageIds.get(k));
    		sids.append(",");
    		// Once 19 ids are gathered, the trailing comma is cut and the batch is sent. For 40
    		// ids this gives calls with 19, 19 and then, after the loop, 2 ids.
    		if (count >= 19) {
    			sids.deleteCharAt(sids.length() - 1);
    			Object result = 
            			WeiboMessages.destroyDirectMessages(
            			owner.activity, channel, sids.toString());
               // A failing batch is appended whole with a comma after it, so all failed batches
               // join into one comma list ending in a comma.
               if (result instanceof WeiboException) {
            	   failedIds.append(sids.toString());
            	   failedIds.append(",");
               }
               sids = new StringBuffer();
               count = 0;
    		}
    	}
    	
    	// Sends the leftover ids, fewer than 19; this is skipped when the count is an exact
    	// multiple of 19, including zero ids.
    	if (sids.length() > 0) {
    		sids.deleteCharAt(sids.length() - 1);
			Object result = 
        			WeiboMessages.destroyDirectMessages(
        			owner.activity, channel, sids.toString());
           if (result instanceof WeiboException) {
        	   failedIds.append(sids.toString());
        	   failedIds.append(",");
           }
    	}
         
        return failedIds.toString();
    }

    @Override
    protected void onPostExecute(String idstring) {
        if (idstring != null && idstring.length() > 0) {
        	// Drops the trailing comma left after the last failed batch.
        	idstring = idstring.substring(0, idstring.length() - 1);
        	Toast.makeText(owner.getActivity(),
                    "私信删除失败, 已放入任务队列",
                    Toast.LENGTH_SHORT).show();
        	TaskQueueManager.getInstance(owner.getActivity()).addTaskType17(owner.getActivity(), channel._id,
        			idstring, "删除帐号" + channel.account + "与" + message.nickName + "之间的对话");
        } else {
        	
        	Toast.makeText(owner.getActivity(),
    	        R.string.dialog_hint_delete_ok,    
    	        Toast.LENGTH_SHORT).show();
	
		}
        
    }
}
