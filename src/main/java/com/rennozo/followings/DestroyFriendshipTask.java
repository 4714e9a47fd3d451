/*
 * Unfollows the fragment's currentUserId off the UI thread and reports the outcome in a toast.
 * doInBackground returns whatever WeiboMessages.unfollow gives back. onPostExecute branches on the
 * type of that result: a Boolean is a direct outcome, a WeiboException with status -1 is stored as
 * a pending task, and any other exception is turned into a readable error message. The user id and
 * channel are read from the fragment at both stages rather than captured when the task starts.
 */
package com.rennozo.followings;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Profile;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

class DestroyFriendshipTask extends BackgroundTask<String, Profile, Object> {

    final FollowingsFragment fragment;

    DestroyFriendshipTask(FollowingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(String... params) {
        return WeiboMessages.unfollow(fragment.getActivity(), fragment.channel, fragment.currentUserId);
    }

    @Override
    protected void onPostExecute(Object result) {
        // On true, the row is removed from the fragment's lists and from the cached users. On
        // false, only the failure toast is shown and the list is left untouched.
        if(result instanceof Boolean) {
            boolean ok = ((Boolean)result).booleanValue();
            if(ok) {
                fragment.removeUser(fragment.currentUserId);
                WeiboMessages.removeCachedUser(fragment.getActivity(), fragment.channel, fragment.currentUserId);
                Toast.makeText(fragment.getActivity(), R.string.msg_destroy_friendsship_ok, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(fragment.getActivity(), R.string.msg_destroy_friendsship_fail, Toast.LENGTH_SHORT).show();
            }
        } else if(result instanceof WeiboException) {
            // Status -1 takes the network-failure path. The unfollow is stored through
            // TaskQueueManager with the channel id, the user id and the user's name from adapter2,
            // and the toast says it was added for later.
            if(((WeiboException) result).getStatusCode() == -1) {
                TaskQueueManager.getInstance(fragment.getActivity()).addFriendshipTaskType14(
                        fragment.getActivity(), fragment.channel._id, fragment.currentUserId, 
                        fragment.adapter2.findUser(fragment.currentUserId).name);
                Toast.makeText(
                        fragment.getActivity(),
                        fragment.getActivity().getString(
                                R.string.network_exception_addtodo), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The error code is the message text before the first ':' or, failing that, before
                // the first URL-encoded '%3A'. For example, "E1:detail" gives "E1". A separator at
                // index 0 is ignored because the checks need an index above 0.
                String error = ((WeiboException) result).getMessage();
                String errorCode = null;
                if (error.indexOf(':') > 0) {
                    errorCode = error.substring(0, error.indexOf(':'));
                } else if (error.indexOf("%3A") > 0) {
                    errorCode = error.substring(0, error.indexOf("%3A"));
                }
                
                // With no usable prefix, the exception's status code becomes the key, so
                // getDetailError always receives a non-empty string.
                if(errorCode == null || errorCode.length() == 0) {
                    errorCode = String.valueOf(((WeiboException) result).getStatusCode());
                }
                Toast.makeText(
                        fragment.getActivity(),
                        SinaWeiboErrorCode.getInstance(fragment.getActivity())
                        .getDetailError(errorCode),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    
}
