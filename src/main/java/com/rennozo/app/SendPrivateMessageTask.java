/*
 * Sends a direct message in the background to the sender of the given UMessage, then updates the
 * PrivateMessage screen when it completes. The worker yields a Boolean or a WeiboException. On
 * success, stored messages newer than the last one shown are appended and the list is refreshed. A
 * -1 status code queues the send and shows a dialog whose OK closes the activity. Other errors are
 * shown as detail text. The input field is cleared on every path except the queued one.
 */
package com.rennozo.app;

import android.widget.EditText;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.UMessage;
import com.rennozo.storage.MessageStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class SendPrivateMessageTask extends BackgroundTask<Void, Integer, Object> {

    final PrivateMessage activity;

    final UMessage message;

    final String content;

    final EditText input;

    SendPrivateMessageTask(PrivateMessage activity, UMessage message, String content, EditText input) {
        this.activity = activity;
        this.message = message;
        this.content = content;
        this.input = input;
    }

    @Override
    protected Object doInBackground(Void... arg0) {
        return WeiboMessages.sendDirectMessage(activity, activity.channel, message.senderInfo.user_id, content);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The progress dialog is dismissed first, whatever the outcome.
        activity.progressDialog.dismissOpendDialog();
        if (result instanceof Boolean) {
            if ((Boolean) result) {
                Toast.makeText(activity, "私信发送成功", Toast.LENGTH_SHORT).show();
                // Only stored messages with a time strictly after the last shown entry are
                // appended. Example: if the last shown time is 1000 and the stored times are 900,
                // 1000 and 1200, only 1200 is added. An empty list gives maxTime 0, so every
                // stored message with a positive time is added. This relies on the newest message
                // being last in the list.
                long maxTime = 0;
                ArrayList<UMessage> dsList = MessageStore.getInstance(activity).queryPrivateMessages(message.sender,
                        message.to);
                if (activity.messages.size() > 0) {
                    maxTime = ((UMessage) activity.messages.get(activity.messages.size() - 1)).messageTime;
                }
                for (UMessage dm : dsList) {
                    if (dm.messageTime > maxTime) {
                        activity.messages.add(dm);
                    }
                }
                activity.refreshList();
            } else {
                Toast.makeText(activity, "私信发送失败", Toast.LENGTH_SHORT).show();
            }
        } else if (result instanceof WeiboException) {
            if (((WeiboException) result).getStatusCode() == -1) {

                // Network failure: queue the message for a later retry.
                TaskQueueManager tqManager = TaskQueueManager.getInstance(activity);
                // The queued entry keeps the channel id, the recipient's user id and the content
                // so the send can be retried later.
                tqManager.addTaskType11(activity, activity.channel._id, message.senderInfo.user_id, content);
                CommonUtils.createCustomDialog(activity, "系统提示:", activity.getString(R.string.network_exception_addtodo),
                        false, true, new PrivateMessageSendErrorCallback(this)).show();
                // Returning here skips the clear below, so the typed text stays in the field while
                // the send waits in the queue.
                return;
            } else {
                // The code is the text before the first ':', or else before "%3A", as in
                // "20101:..." giving "20101". Without either separator, the status code is used
                // instead.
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
                Toast.makeText(activity, SinaWeiboErrorCode.getInstance(activity)
                        .getDetailError(errorCode), Toast.LENGTH_SHORT).show();
            }
        }
        input.setText("");
    }
}
