/*
 * Follows the Followings screen's current user on a given channel in the background and reports
 * the result in a toast. The target is followings.currentUserId, which must be set before the task
 * runs. doInBackground returns a Boolean or a WeiboException, and onPostExecute handles only those
 * two types. A true result caches the user under a new UUID key; a -1 status queues the follow for
 * later.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

class FollowingsCreateFriendshipTask extends BackgroundTask<String, Profile, Object>{
	final Followings followings;
	final Channel channel;
	
	FollowingsCreateFriendshipTask(Followings followings, Channel channel) {
		this.followings = followings;
		this.channel = channel;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		return WeiboMessages.follow(followings, channel, followings.currentUserId);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Boolean) {
			if ((Boolean) result) {
				String rkey = CommonUtils.generateUuid();
				WeiboMessages.cacheUserByUid(followings, channel,
						followings.currentUserId, rkey);
				Toast.makeText(followings, R.string.msg_create_friendsship_ok, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(followings, R.string.msg_create_friendsship_fail, Toast.LENGTH_SHORT).show();
			}
		} else if (result instanceof WeiboException) {
			// Status -1 queues the follow in TaskQueueManager with the user's name, instead of
			// showing an error message.
			if (((WeiboException) result).getStatusCode() == -1) {
				TaskQueueManager.getInstance(followings).addFriendshipTaskType13(followings,
						channel._id, followings.currentUserId, followings.user.name);
				Toast.makeText(followings, followings.getString(R.string.network_exception_addtodo), Toast.LENGTH_SHORT).show();
			} else {
				String ecode = ((WeiboException) result).getMessage();
				String ecodeKey = null;
				// The error key is the message text before ':' or '%3A', so "20003:text" gives
				// "20003"; otherwise the status code is used.
				if (ecode.indexOf(':') > 0) {
					ecodeKey = ecode.substring(0, ecode.indexOf(':'));
				} else if (ecode.indexOf("%3A") > 0) {
					ecodeKey = ecode.substring(0, ecode.indexOf("%3A"));
				}
				if (ecodeKey == null || ecodeKey.length() == 0) {
					ecodeKey = String.valueOf(((WeiboException) result).getStatusCode());
				}
				Toast.makeText(followings, SinaWeiboErrorCode.getInstance(followings).getDetailError(ecodeKey), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
