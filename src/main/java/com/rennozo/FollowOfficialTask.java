/*
 * Follows one fixed account on Weibo for the given channel, away from the UI thread; the task
 * params are not used. When the result is a WeiboException with status code -1, it queues
 * friendship task type 13 for the same channel and account through TaskQueueManager. Any other
 * result, including other exception codes, is dropped.
 */
package com.rennozo;

import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

class FollowOfficialTask extends BackgroundTask<String, Profile, Object> {
	final Login login;
	final Channel channel;

	FollowOfficialTask(Login login, Channel channel) {
		this.login = login;
		this.channel = channel;
	}

	@Override
	protected Object doInBackground(String... params) {
		return WeiboMessages.follow(login, this.channel, "1000000001");
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof WeiboException) {
			WeiboException exception = (WeiboException) result;
			if (exception.getStatusCode() == -1) {
				TaskQueueManager.getInstance(this.login).addFriendshipTaskType13(
						this.login, 
						channel._id, 
						"1000000001",
						"示例官方账号");
			}
		}
	}
	
}
