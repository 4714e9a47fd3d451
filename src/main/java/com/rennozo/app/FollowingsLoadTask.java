/*
 * Loads one page of the owner's followings in the background, starting from followings.cursor. The
 * returned user ids are merged into followings.userIds without duplicates. On the UI thread it
 * hides the progress, then either shows a network error or stores the next cursor and refreshes
 * the views.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.FollowingsList;
import com.rennozo.channel.weibo.User;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

class FollowingsLoadTask extends BackgroundTask<Void, FollowingsList, FollowingsList> {
	final Followings followings;
	
	FollowingsLoadTask(Followings followings) {
		this.followings = followings;
	}
	
	//执行后台任务
	@Override
	protected FollowingsList doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(followings.logTag, "doInBackground");
		}
		
		FollowingsList result = WeiboMessages.syncFollowings(followings,
				followings.channel, followings.ownerId, followings.cursor);
		
		return result;
	}
 
	@Override
	protected void onPostExecute(FollowingsList result) {
		if (Log.D()) {
			Log.d(followings.logTag, "onPostExecute followingUserIds.size() = "
					+ followings.userIds.size());
		}
		
		followings.hideProgress();
		
		// A null result fails this instanceof test and takes the error path.
		if (!(result instanceof FollowingsList)) {
			followings.listView.getEmptyView().setVisibility(View.GONE);
			Toast.makeText(followings, R.string.network_exception, Toast.LENGTH_SHORT).show();
		} else {
			for (User u : result.users) {
				String uid = String.valueOf(u.id);
				if (!followings.userIds.contains(uid)) {
					followings.userIds.add(uid);
				}
			}			
			// The stored cursor is where the next run resumes; a next cursor of 0 shows the
			// all-data-loaded toast.
			followings.cursor = result.next_cursor;
			if (followings.cursor == 0) {
				Toast.makeText(followings, R.string.str_load_all_data, Toast.LENGTH_SHORT).show();
			}
			followings.updateViews();
			if (followings.listView.getEmptyView() != null) {
				followings.listView.getEmptyView().setVisibility(View.GONE);
			}
		}
	}
}
