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

/**
 * Follows userId on the channel passed in, which may differ from the detail screen's channel, off
 * the UI thread and reports the outcome with a toast.
 */
class CreateFriendshipTask extends
BackgroundTask<String, Profile, Object> {
	final UserDetail userDetail;
	final String userId;
	final Channel channel;

	CreateFriendshipTask(UserDetail userDetail, String str, Channel channel) {
		this.userDetail = userDetail;
		this.userId = str;
		this.channel = channel;
	}

	@Override
	protected Object doInBackground(String... strArr) {
		return WeiboMessages.follow(this.userDetail, this.channel, this.userId);
	}

	@Override
	protected void onPostExecute(Object obj) {
		// A Boolean is the follow result and a WeiboException is an error; any other result shows
		// no toast.
		if (obj instanceof Boolean) {
			if (((Boolean) obj).booleanValue()) {
				// followings belongs to the screen's channel; the check keeps it free of duplicate ids.
				if (this.channel._id.equals(this.userDetail.channel._id)
						&& !this.userDetail.followings.contains(this.userId)) {
					this.userDetail.followings.add(this.userId);
				}
				String uuid = CommonUtils.generateUuid();
				WeiboMessages.cacheUserByUid(this.userDetail, this.channel, this.userId,
						uuid);
				Toast.makeText(this.userDetail, R.string.msg_create_friendsship_ok, 0)
						.show();
			} else {
				Toast.makeText(this.userDetail,
						R.string.msg_create_friendsship_fail, 0).show();
			}
			this.userDetail.updateRelationButton();
		} else {
			if (obj instanceof WeiboException) {
				// Status -1 queues the follow as task type 13 and shows the queued message.
				if (((WeiboException) obj).getStatusCode() == -1) {
					TaskQueueManager.getInstance(this.userDetail).addFriendshipTaskType13(this.userDetail,
							this.channel._id, this.userId, this.userDetail.profile.screen_name);
					Toast.makeText(this.userDetail,
							this.userDetail.getString(R.string.network_exception_addtodo), 0)
							.show();
					this.userDetail.channelsAdding = false;
					return;
				}
				String errorCode;
				String message = ((WeiboException) obj).getMessage();
				// error text starts with the error code, followed by ':' or its URL-encoded form
				if (message.indexOf(58) > 0) {
					errorCode = message
							.substring(0, message.indexOf(58));
				} else if (message.indexOf("%3A") > 0) {
					errorCode = message.substring(0, message.indexOf("%3A"));
				} else {
					errorCode = null;
				}
				// When no code is found before the separator, the numeric status code is used. For
				// example, "12:abc" gives "12", while ":abc" falls back to the status.
				if (errorCode == null || errorCode.length() == 0) {
					errorCode = String.valueOf(((WeiboException) obj)
							.getStatusCode());
				}
				Toast.makeText(
						this.userDetail,
						SinaWeiboErrorCode.getInstance(this.userDetail)
								.getDetailError(errorCode), 0).show();
			}
		}
		this.userDetail.channelsAdding = false;
	}
}
