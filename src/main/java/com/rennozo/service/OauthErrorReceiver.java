/*
 * Handles an authorization-error broadcast for the channel named in the channelId extra. When that
 * channel is the current user, it sets log_out_manual and cancels the tasks of every stored
 * channel. Otherwise it cancels only that channel's tasks. In both cases it posts notification
 * 998, which opens Welcome.
 */
package com.rennozo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennozo.Welcome;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.business.TaskManager;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;

class OauthErrorReceiver extends BroadcastReceiver {
    final TaskService service;

    OauthErrorReceiver(TaskService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.D()) Log.d(TaskService.TAG, "oauthError.onReceive");

        Channel channel = ChannelManager.getChannelById(context, intent.getStringExtra("channelId"));
        Channel currentUser = CurrentUserUtil.getCurrentUser(context);
        // The two Channel objects come from separate lookups, so the match is made by _id.
        if (channel._id.equals(currentUser._id)) {
            CommonUtils.putConfigBoolean(service, "log_out_manual", true);

            ArrayList<Channel> channels = ChannelManager.getChannels(context);
            if (channels != null) {
                for (Channel c : channels) {
                    TaskManager.cancelChannelTasks(context, c);
                }
            }
        } else {
            TaskManager.cancelChannelTasks(context, channel);
        }

        Intent notifyIntent = new Intent();
        notifyIntent.setClass(service, Welcome.class);
        service.showNotification(context, channel.account + "授权失败", notifyIntent, 998);
    }
}
