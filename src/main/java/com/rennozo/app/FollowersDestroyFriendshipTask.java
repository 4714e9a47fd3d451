/*
 * Unfollows followers.userId on followers.channel in the background and reports the result in a
 * toast. A Boolean result means the call completed, and on true the id is dropped from
 * followingIds and from the user cache. A WeiboException with status -1 queues the unfollow for
 * later; any other exception is turned into a detailed error message.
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

class FollowersDestroyFriendshipTask extends BackgroundTask<String, Profile, Object> {
	final Followers followers;
	
	FollowersDestroyFriendshipTask(Followers followers) {
		this.followers = followers;
	}
	
	@Override
	protected Object doInBackground(String... params) {
		return WeiboMessages.unfollow(followers, followers.channel, followers.userId);
	}
		
	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof Boolean) {
			if ((Boolean) result) {
				// The contains check keeps the removal to a single matching entry when the id is
				// present.
				if (followers.followingIds.contains(followers.userId)) {
					followers.followingIds.remove(followers.userId);
				}
				WeiboMessages.removeCachedUser(followers, followers.channel, followers.userId);
				Toast.makeText(followers, R.string.msg_destroy_friendsship_ok, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(followers, R.string.msg_destroy_friendsship_fail, Toast.LENGTH_SHORT).show();
			}
		} else if (result instanceof WeiboException) {
			// Status -1 queues the unfollow in TaskQueueManager instead of showing an error.
			if (((WeiboException) result).getStatusCode() == -1) {
				TaskQueueManager.getInstance(followers).addFriendshipTaskType14(followers,
						followers.channel._id, followers.userId, followers.user.name);
				Toast.makeText(followers, followers.getString(R.string.network_exception_addtodo), Toast.LENGTH_SHORT).show();
			} else {
				String ecode = ((WeiboException) result).getMessage();
				String ecodeKey = null;
				// The key is the message part before ':' or '%3A', so "20003%3Atext" gives
				// "20003"; when neither separator is found, the status code is used.
				if (ecode.indexOf(':') > 0) {
					ecodeKey = ecode.substring(0, ecode.indexOf(':'));
				} else if (ecode.indexOf("%3A") > 0) {
					ecodeKey = ecode.substring(0, ecode.indexOf("%3A"));
				}
				if (ecodeKey == null || ecodeKey.length() == 0) {
					ecodeKey = String.valueOf(((WeiboException) result).getStatusCode());
				}
				Toast.makeText(followers, SinaWeiboErrorCode.getInstance(followers).getDetailError(ecodeKey), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
