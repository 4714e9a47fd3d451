/*
 * Unfollows a user in the background and reports the outcome on the UserDetail screen.
 * doInBackground returns whatever WeiboMessages.unfollow gives. onPostExecute treats a Boolean as
 * the final answer and updates followings, the user cache and the relation button. It treats a
 * WeiboException as an error that is either queued or explained in a toast. removingFollowing is
 * cleared at the end on every path except the queued one.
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

class DestroyFriendshipTask extends BackgroundTask<String, Profile, Object> {

    final UserDetail userDetail;
    final String userId;
    
    DestroyFriendshipTask(final UserDetail _userDetail, final String _userId) {
        this.userDetail = _userDetail;
        this.userId = _userId;
    }
    
    @Override
    protected Object doInBackground(String... params) {
        return WeiboMessages.unfollow(userDetail, userDetail.channel, userId);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Boolean) {
            if (((Boolean)result).booleanValue()) {
                if (userDetail.followings.contains(userId)) {
                    userDetail.followings.remove(userId);
                }
                WeiboMessages.removeCachedUser(userDetail, userDetail.channel, userId);
                Toast.makeText(userDetail, R.string.msg_destroy_friendsship_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(userDetail, R.string.msg_destroy_friendsship_fail, Toast.LENGTH_SHORT).show();
            }
            // This runs for both true and false, so the button matches followings either way.
            userDetail.updateRelationButton();
        } else if (result instanceof WeiboException) {
            WeiboException e = (WeiboException)result;
            // A status code of -1 hands the unfollow to TaskQueueManager and shows the
            // network_exception_addtodo toast instead of an error text.
            if (e.getStatusCode() == -1) {
            	// queue the request for later; the flag stays set while it is pending
            	TaskQueueManager mManager = TaskQueueManager.getInstance(userDetail);
            	mManager.addFriendshipTaskType14(userDetail, userDetail.channel._id, userId, userDetail.profile.screen_name);
                Toast.makeText(userDetail, userDetail.getString(R.string.network_exception_addtodo), Toast.LENGTH_SHORT).show();
                return;
            } else {
                String error = e.getMessage();
                // The error code is the message text before the first ':' or, failing that, before
                // an encoded "%3A". For example, "E1:some text" gives "E1". A separator at index 0
                // is ignored, and an empty or missing prefix falls back to the numeric status
                // code.
                String errorCode = null;
                if (error.indexOf(':') > 0) {
                    errorCode = error.substring(0, error.indexOf(':'));
                } else if (error.indexOf("%3A") > 0) {
                    errorCode = error.substring(0, error.indexOf("%3A"));
                }
                if (errorCode == null || errorCode.length() == 0) {
                    errorCode = String.valueOf(e.getStatusCode());
                }
                // SinaWeiboErrorCode maps the code to the text shown in the toast.
                error = SinaWeiboErrorCode.getInstance(userDetail).getDetailError(errorCode);
                Toast.makeText(userDetail, error, Toast.LENGTH_SHORT).show();
            }
        }
        userDetail.removingFollowing = false;
    }
    
}
