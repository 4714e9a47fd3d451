/*
 * Handles taps on the followers list. A row past the loaded users loads more; a user row stores
 * the user into followers.userId and followers.user, then acts on the row's type tag.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class FollowersItemClickListener implements AdapterView.OnItemClickListener {
	final Followers followers;
	
	FollowersItemClickListener(Followers followers) {
		this.followers = followers;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Log.D()) {
			Log.d(followers.logTag, "onItemClick position = " + position
					+ ", channelFollowings.size() = " + followers.userIds.size());
		}
		
		// Positions at or past userIds.size() are rows after the users; with 20 users loaded,
		// position 20 calls loadMore.
		if (position >= followers.userIds.size()) {
			followers.loadMore(view);
		} else {			
			followers.userId = (String) followers.adapter.getItem(position);
			followers.user = followers.adapter.findUser(followers.userId);
			if (followers.user != null) {			
				if (Log.D()) {
					Log.d(followers.logTag, "currentUserId="
							+ String.valueOf(followers.user));
				}
				// the item view's tag holds its item type
				Object tag = view.getTag();
				// Type 1 opens the action menu, and types 2 and 3 both open the user detail; any
				// other tag does nothing.
				if (tag instanceof Integer) {
					switch ((Integer) tag) {
					case 1:
						followers.showActionMenu(view);
						break;
					case 2:
						followers.launchUserDetail();
						break;
					case 3:
						followers.launchUserDetail();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
}
