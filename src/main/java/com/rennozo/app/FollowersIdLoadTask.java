/*
 * Fills the Followers screen's followingIds in the background. It uses the channel's cached
 * friends list if one exists; otherwise it uses the friend ids fetched through WeiboMessages,
 * turned into strings. Ids already present are skipped, so repeated runs add no duplicates.
 */
package com.rennozo.app;

import java.util.ArrayList;

import com.rennozo.storage.CacheStore;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

class FollowersIdLoadTask extends BackgroundTask<Void, Integer, Object> {
	final Followers followers;
	
	FollowersIdLoadTask(Followers followers) {
		this.followers = followers;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		ArrayList<String> ids = CacheStore.getInstance(followers).getFriendsList(followers.channel._id);
		if (ids != null) {
			for (String id : ids) {
				if (!followers.followingIds.contains(id)) {
					followers.followingIds.add(id);
				}
			}
		} else {
			// A null fetch result adds nothing.
			long[] fids = WeiboMessages.getFriendIds(followers, followers.channel);
			if (fids != null) {
				for (long id : fids) {
					String fid = String.valueOf(id);
					if (!followers.followingIds.contains(fid)) {
						followers.followingIds.add(fid);
					}
				}
			}
		}
			
		return null;
	}
}
