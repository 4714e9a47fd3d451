/*
 * Fetches one page of followers for the owner id, starting at the owner's cursor. The result is
 * merged into the owner's id list as unique strings.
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

class FollowersLoadTask extends BackgroundTask<Void, FollowingsList, FollowingsList> {

	final Followers owner;
	
	FollowersLoadTask(Followers owner) {
		this.owner = owner;
	}
	
	@Override
	protected void onPostExecute(FollowingsList result) {
		if (Log.D()) {
			Log.d(owner.logTag, "onPostExecute followerUserIds.size() = " + owner.userIds.size() + ", listView.getEmptyView()"+ owner.listView.getEmptyView());
		}
		// The progress indicator is hidden before the result is examined, so it closes on every
		// outcome.
		owner.hideProgress();
		// A null result fails this check and falls to the network error toast.
		if ((result instanceof FollowingsList)) {
			if (result.users.size() == 0) {
				// On an empty page, the cursor is left unchanged and no refresh is done.
				owner.listView.getEmptyView().setVisibility(View.GONE);
			} else {
				for (User u : result.users) {
					// Ids are kept as strings, so the contains check compares their text form.
					String s = String.valueOf(u.id);
					if (!owner.userIds.contains(s)) {
						owner.userIds.add(s);
					}
				}
				// The cursor is advanced only when users arrived; the next run continues from
				// here.
				owner.cursor = result.next_cursor;

				// A next cursor of 0 means the last page was reached.
				if (owner.cursor == 0) {
					Toast.makeText(owner, R.string.str_load_all_data,
							Toast.LENGTH_SHORT).show();
				}
				owner.refreshView();
				if (owner.listView.getEmptyView() != null) {
					owner.listView.getEmptyView().setVisibility(View.GONE);
				}
			}
		} else {
			owner.listView.getEmptyView().setVisibility(View.GONE);
			Toast.makeText(owner, R.string.network_exception,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected FollowingsList doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(owner.logTag, "doInBackground");
		}
		return WeiboMessages.syncFollowers(owner, owner.channel, owner.ownerId, owner.cursor);
	}
}
