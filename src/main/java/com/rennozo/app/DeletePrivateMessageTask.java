/*
 * Deletes one direct message on the service in the background, then updates local state on the UI
 * thread. doInBackground yields either a Boolean or a WeiboException, and onPostExecute branches
 * on which one arrived. On success it removes the message from the cache, the inbox store and the
 * shown list, updates the conversation's summary entry, and refreshes the screen. A -1 status code
 * queues the deletion and shows a dialog whose OK closes the screen. Any other error is turned
 * into a detail message.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.UMessage;
import com.rennozo.business.MessageUtil;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

class DeletePrivateMessageTask extends BackgroundTask<Void, Void, Object> {

    final DeleteMessageDialogCallback callback;

    DeletePrivateMessageTask(DeleteMessageDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Void... arg0) {
        // The server call uses the message's innerId, while the local cleanup below uses its _id.
        return WeiboMessages.destroyDirectMessage(callback.privateMessage, callback.privateMessage.channel, callback.message.innerId);
    }

    @Override
    protected void onPostExecute(Object result) {

        // A result that is neither a Boolean nor a WeiboException, including null, matches no
        // branch, so nothing is shown.
        if (result instanceof Boolean) {
            if ((Boolean) result) {
                UMessage msg = callback.message;
                // Removes the message from the cache, then the persistent inbox, then the list
                // that backs the UI. The list must change before the size check below.
                MessageUtil.removeCachedMessage(msg._id);
                MessageStore.getInstance(callback.privateMessage).deleteFromInbox(msg._id);
                callback.privateMessage.messages.remove(msg);
                // With messages left, decrementDirect gets the new last message. With none left,
                // removeDirect drops the entry for messageId.
                if (callback.privateMessage.messages.size() > 0) {
                    CacheStore.getInstance(callback.privateMessage).decrementDirect(
                            callback.privateMessage.messageId,
                            (UMessage) callback.privateMessage.messages.get(callback.privateMessage.messages.size() - 1));
                } else {
                    CacheStore.getInstance(callback.privateMessage).removeDirect(callback.privateMessage.messageId);
                }
                Toast.makeText(callback.privateMessage, "删除成功", Toast.LENGTH_SHORT).show();
                callback.privateMessage.refreshList();
            } else {
                Toast.makeText(callback.privateMessage, "私信发送失败", Toast.LENGTH_SHORT).show();
            }
        } else if (result instanceof WeiboException) {
            if (((WeiboException) result).getStatusCode() == -1) {

                // Network failure: queue the deletion for a later retry.
                TaskQueueManager tqManager = TaskQueueManager.getInstance(callback.privateMessage);
                // The queued entry keeps the channel id, the server-side id and the body so the
                // delete can be retried later.
                tqManager.addTaskType12(callback.privateMessage, callback.privateMessage.channel._id,
                        callback.message.innerId, callback.message.body);
                CommonUtils.createCustomDialog(callback.privateMessage, "系统提示:",
                        callback.privateMessage.getString(R.string.network_exception_addtodo), false,
                        true,
                        new DeleteErrorDialogCallback(this)).show();
            } else {
                // The code is the text before the first ':', or else before the first URL-encoded
                // colon "%3A". A separator at index 0 is not used. For example, "20101:target not
                // exist" gives "20101". When neither separator is found, the code falls back to
                // the status code, so status 400 gives "400".
                String errorCode = "";
                String error = ((WeiboException) result).getMessage();
                if (error.indexOf(':') > 0) {
                    errorCode = error.substring(0, error.indexOf(':'));
                } else if (error.indexOf("%3A") > 0) {
                    errorCode = error.substring(0, error.indexOf("%3A"));
                }
                if (errorCode == null || errorCode.length() == 0) {
                    errorCode = String.valueOf(((WeiboException) result).getStatusCode());
                }
                Toast.makeText(callback.privateMessage, SinaWeiboErrorCode.getInstance(callback.privateMessage)
                        .getDetailError(errorCode), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
