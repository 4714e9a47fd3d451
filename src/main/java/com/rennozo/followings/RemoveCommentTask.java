/*
 * Deletes one comment on a channel in the background and acts on the result on the UI thread. The
 * comment is identified by the message's innerId, parsed as a long. The outcome is applied to the
 * owner, reached through the DeleteCommentCallback.
 */
package com.rennozo.followings;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.storage.MessageStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

import java.io.IOException;

class RemoveCommentTask extends BackgroundTask<String, Profile, Object> {
    final DeleteCommentCallback callback;
    final Channel channel;
    final UMessage message;
    
    RemoveCommentTask(DeleteCommentCallback callback, Channel channel, UMessage message) {
        this.callback = callback;
        this.channel = channel;
        this.message = message;
    }
    
    @Override
    protected Object doInBackground(String ... params) {
        // params are not read; everything comes from the constructor. innerId must be a decimal
        // number, since Long.parseLong throws otherwise.
        Object obj = WeiboMessages.destroyWeiboComment(callback.owner.getActivity(), channel,
                    Long.parseLong(message.innerId));
        return obj;
    }
    
    @Override
    protected void onPostExecute(final Object obj) {
        // The result type picks the outcome. true clears the cached copy, the inbox row and the
        // list entry. false only shows a toast. An IOException, or a WeiboException with status -1
        // (no network), queues the delete as a retry task. Another WeiboException shows the mapped
        // error text.
        if (obj instanceof Boolean) {
            if ((Boolean)obj) {
                Toast.makeText(callback.owner.getActivity(),
                        "删除成功",
                        Toast.LENGTH_SHORT).show();
                MessageUtil.removeCachedMessage(callback.messageId);
                MessageStore.getInstance(callback.owner.getActivity()).deleteFromInbox(message._id);
                callback.owner.msgIds.remove(callback.messageId);
                callback.owner.refreshList();
            } else {
                Toast.makeText(callback.owner.getActivity(),
                        "删除失败",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (obj instanceof IOException
                || (obj instanceof WeiboException && ((WeiboException)obj).getStatusCode() == -1)) {
            Toast.makeText(callback.owner.getActivity(),
                    R.string.network_exception_addtodo,
                    Toast.LENGTH_SHORT).show();
            TaskQueueManager.getInstance(callback.owner.getActivity()).addTaskType8(callback.owner.getActivity(), channel._id,
        			message.innerId, message.body);
        } else if (obj instanceof WeiboException) {
            String errorMessage = ((WeiboException)obj).getMessage();
            String errorId = null;
            // The error id is the text before the first colon, or before its URL-encoded form %3A;
            // for a message "123:text" it is "123". A separator at index 0 does not count and
            // leaves the id null.
            if (errorMessage.indexOf(':') > 0) {
                    errorId = errorMessage.substring(0, errorMessage.indexOf(':'));
            } else if (errorMessage.indexOf("%3A") > 0) {
                    errorId = errorMessage.substring(0, errorMessage.indexOf("%3A"));
            }

            // Falls back to the exception's status code, as text, when no prefix was found.
            if (errorId == null || errorId.length() == 0) {
                    errorId = String.valueOf(((WeiboException)obj).getStatusCode());
            }
			
			// The id is looked up in SinaWeiboErrorCode to get the text shown in the toast.
			String detail = SinaWeiboErrorCode.getInstance(callback.owner.getActivity()).getDetailError(errorId);
            Toast.makeText(callback.owner.getActivity(),
                    detail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
