/*
 * Loads the user detail screen's profile off the UI thread and records the friendship relation in
 * its followings and followers lists. doInBackground seeds followings from the cached friends
 * list, fetches the friendship state, and then resolves the profile through several fallbacks.
 * onPostExecute shows the profile, or on a null result shows a network error toast and closes the
 * screen.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.Friendships;
import com.rennozo.data.Profile;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class LoadProfileTask extends BackgroundTask<Void, Profile, Profile> {
	final UserDetail userDetail;

	LoadProfileTask(UserDetail userDetail) {
		this.userDetail = userDetail;
	}

	@Override
	protected void onPostExecute(Profile profile) {
		if (Log.D()) {
			Log.d(this.userDetail.logTag, "onPostExecute result = " + profile);
		}
		// A null result fails this instanceof test and falls through to the error path.
		if (profile instanceof Profile) {
			this.userDetail.showProfile();
			return;
		}
		Toast.makeText(this.userDetail, R.string.network_exception, 0).show();
		this.userDetail.finish();
	}

	@Override
	protected Profile doInBackground(Void... voidArr) {
		if (Log.D()) {
			Log.d(this.userDetail.logTag, "doInBackground");
		}
		// The cached list is read only when followings is empty, and entries already present are
		// skipped, so ids stay unique.
		if (this.userDetail.followings.size() == 0) {
			ArrayList list = CacheStore.getInstance(this.userDetail).getFriendsList(
					this.userDetail.channel._id);
			if (list != null) {
				if (Log.D()) {
					Log.d(this.userDetail.logTag, "doInBackground list = "
							+ list.toString());
				}
				Iterator it = list.iterator();
				while (it.hasNext()) {
					String str = (String) it.next();
					if (!this.userDetail.followings.contains(str)) {
						this.userDetail.followings.add(str);
					}
				}
			}
		}
		Friendships friendships;
		// A numeric userId is treated as a user id and anything else as a screen name, both for
		// this lookup and for the fallback below.
		if (this.userDetail.isNumeric(this.userDetail.userId)) {
			friendships = WeiboMessages.getFriendships(
					this.userDetail, this.userDetail.channel,
					this.userDetail.userId);
		} else {
			friendships = WeiboMessages.getFriendshipsByName(
					this.userDetail, this.userDetail.channel,
					this.userDetail.userId);
		}
		this.userDetail.profile = this.userDetail.loadProfile(this.userDetail.userId);
		if (this.userDetail.profile == null) {
			if (this.userDetail.isNumeric(this.userDetail.userId)) {
				this.userDetail.profile = WeiboMessages.getCachedProfile(
						this.userDetail, this.userDetail.userId);
			} else if (this.userDetail.msgProfile == null) {
				return null;
			} else {
				try {
					Profile profile = CommonUtils.fromJson(
							this.userDetail.msgProfile, Profile.class);
					if (profile == null) {
						return null;
					}
					if (!this.userDetail.userId
							.equals(profile.screen_name)) {
						return null;
					}
					this.userDetail.profile = profile;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The relation is recorded under the profile's id, also when userId is a screen name.
		if (friendships != null && this.userDetail.profile != null) {
			String uid = this.userDetail.profile.user_id;
			if (friendships.source.following
					&& !this.userDetail.followings.contains(uid)) {
				this.userDetail.followings.add(uid);
			}
			if (friendships.source.followed_by
					&& !this.userDetail.followers.contains(uid)) {
				this.userDetail.followers.add(uid);
			}
		}
		return this.userDetail.profile;
	}
}
