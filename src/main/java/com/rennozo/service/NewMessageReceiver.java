/*
 * Turns new-message broadcasts into TaskService notifications, choosing the text and the target
 * from the new_msg_type extra. A type is shown only when the filter preference is unset or its
 * stored string contains that type's checkbox key. Mention, comment and private messages open the
 * all-channel message list with folder types 9, 10 and 11. Special and follower messages go
 * through notifyChannel, with a fixed id for special messages and the channelid extra for
 * followers.
 */
package com.rennozo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

class NewMessageReceiver extends BroadcastReceiver {
    final TaskService service;

    NewMessageReceiver(TaskService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.D()) Log.d(TaskService.TAG, "newMsg.onReceive");
        String newMsgType = intent.getStringExtra("new_msg_type");
        // A null filter means no value is stored, and that enables every type. The test on a
        // stored value is a plain substring match, and an unlisted message type posts nothing.
        String filterStr = CommonUtils.getDefaultString(service, "list_preference_show_notification", null);
        if (newMsgType.equals("new_msg_mention")) {
            if (filterStr == null || filterStr.contains("mention_checkbox_preference")) {
                service.notifyAllChannel(context, "有新提到我的", 9);
            }
        } else if (newMsgType.equals("new_msg_comment")) {
            if (filterStr == null || filterStr.contains("comment_checkbox_preference")) {
                service.notifyAllChannel(context, "有新评论", 10);
            }
        } else if (newMsgType.equals("new_msg_private")) {
            if (filterStr == null || filterStr.contains("private_checkbox_preference")) {
                service.notifyAllChannel(context, "有新私信", 11);
            }
        } else if (newMsgType.equals("new_msg_special")) {
            if (filterStr == null || filterStr.contains("special_checkbox_preference")) {
                service.notifyChannel(context, "有新特别关注消息", "uuid_notice_allspecial");
            }
        } else if (newMsgType.equals("new_followers")) {
            if (filterStr == null || filterStr.contains("follower_checkbox_preference")) {
                String channelId = intent.getStringExtra("channelid");
                service.notifyChannel(context, "有新粉丝", channelId);
            }
        }
    }
}
