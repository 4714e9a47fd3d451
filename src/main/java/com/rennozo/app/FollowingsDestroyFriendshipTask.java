/*
 * Unfollows followings.currentUserId on followings.channel in the background. On the UI thread, a
 * true result removes the user from the screen and from the user cache, and false shows a failure
 * toast. A WeiboException with status -1 queues the unfollow for later; other exceptions become a
 * detailed error message.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Profile;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

class FollowingsDestroyFriendshipTask extends BackgroundTask<String, Profile, Object> {
	final Followings followings;
	
	FollowingsDestroyFriendshipTask(Followings followings) {
		this.followings = followings;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		return WeiboMessages.unfollow(followings, followings.channel, followings.currentUserId);
	}
		
	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Boolean) {
			if ((Boolean) result) {
				// The user is removed from the list before the cache, both keyed by the same
				// current id.
				followings.removeUser(followings.currentUserId);
				WeiboMessages.removeCachedUser(followings, followings.channel, followings.currentUserId);
				Toast.makeText(followings, R.string.msg_destroy_friendsship_ok, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(followings, R.string.msg_destroy_friendsship_fail, Toast.LENGTH_SHORT).show();
			}
		} else if (result instanceof WeiboException) {
			// Status -1 queues the unfollow in TaskQueueManager instead of showing an error.
			if (((WeiboException) result).getStatusCode() == -1) {
				TaskQueueManager.getInstance(followings).addFriendshipTaskType14(followings,
						followings.channel._id, followings.currentUserId, followings.user.name);
				Toast.makeText(followings, followings.getString(R.string.network_exception_addtodo), Toast.LENGTH_SHORT).show();
			} else {
				String ecode = ((WeiboException) result).getMessage();
				String ecodeKey = null;
				// The key is the text before ':' or '%3A'; "20003%3Atext" gives "20003", and a
				// message with neither separator falls back to the status code.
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
