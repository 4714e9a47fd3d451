/*
 * Handles taps on the followings list. A row past the loaded users fetches more; a user row stores
 * the user in currentUserId and user, then acts on the row's type tag.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class FollowingsItemClickListener implements AdapterView.OnItemClickListener {
	final Followings followings;
	
	FollowingsItemClickListener(Followings followings) {
		this.followings = followings;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Log.D()) {
			Log.d(followings.logTag, "onListItemClick position = " + position);
		}
		
		// Clicks do nothing while no user is loaded.
		if (followings.adapter.getCount() < 1 || followings.userIds.size() < 1) {
			return;
		}
		
		// Positions at or past userIds.size() are rows after the users; with 30 users, position 30
		// calls startFetchMore.
		if (position >= followings.userIds.size()) {
			followings.startFetchMore(view);
		} else {
			followings.currentUserId = (String) followings.adapter.getItem(position);
			followings.user = followings.adapter.findUser(followings.currentUserId);
			if (followings.user != null) {
				if (Log.D()) {
					Log.d(followings.logTag, "currentUserId="
							+ followings.currentUserId);
				}
				// the item view's tag holds its item type
				Object tag = view.getTag();
				// Type 1 opens the action menu, and types 2 and 3 both open the user detail; other
				// tags do nothing.
				if (tag instanceof Integer) {
					switch ((Integer) tag) {
					case 1:
						followings.showActionMenu(view);
						break;
					case 2:
						followings.launchUserDetail();
						break;
					case 3:
						followings.launchUserDetail();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
