/*
 * Fills the Followings screen's followingIds in the background. It uses the channel's cached
 * friends list when one exists; otherwise it uses friend ids fetched through WeiboMessages, turned
 * into strings. Ids already present are skipped, so a second run adds no duplicates.
 */
package com.rennozo.app;

import java.util.ArrayList;

import com.rennozo.storage.CacheStore;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

class FollowingsIdLoadTask extends BackgroundTask<Void, Integer, Object> {
	final Followings followings;
	
	FollowingsIdLoadTask(Followings followings) {
		this.followings = followings;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		ArrayList<String> ids = CacheStore.getInstance(followings).getFriendsList(followings.channel._id);
		if (ids != null) {
			for (String id : ids) {
				if (!followings.followingIds.contains(id)) {
					followings.followingIds.add(id);
				}
			}
		} else {
			// A null fetch result leaves followingIds unchanged.
			long[] fids = WeiboMessages.getFriendIds(followings, followings.channel);
			if (fids != null) {
				for (long id : fids) {
					String fid = String.valueOf(id);
					if (!followings.followingIds.contains(fid)) {
						followings.followingIds.add(fid);
					}
				}
			}
		}
			
		return null;
	}
}
