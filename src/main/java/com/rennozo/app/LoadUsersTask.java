/*
 * Fetches users for Search's user mode and merges them into Search.users. doInBackground either
 * searches online page by page or reads CacheStore's user cache for searchKey, deduplicating with
 * Search.containsUser. onPostExecute hides the fetch progress and, only while userSelect is set,
 * appends users not yet listed and rebuilds the user list. onlineUser and userPage record whether
 * the last online search returned data and which page to request next.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.channel.weibo.User;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class LoadUsersTask extends BackgroundTask<Void, ArrayList<User>, ArrayList<User>> {
	
	final Search search;
	
	LoadUsersTask(final Search _search) {
		this.search = _search;
	}
	
	@Override
	protected void onPostExecute(ArrayList<User> items) {
		if(Log.D()) Log.d(search.logTag, "onPostExecute users.size() = " + this.search.users.size());
		this.search.hideFetchProgress();
		// Results that arrive after a switch to message mode are discarded.
		if (this.search.userSelect) {
			if (this.search.listView.getEmptyView() != null)
				this.search.listView.getEmptyView().setVisibility(View.GONE);
	        if (!(items instanceof ArrayList<?>)) {
				Toast.makeText(this.search, R.string.network_exception, Toast.LENGTH_SHORT).show();
			} else {
				for (User mUser : items) {
					if (!this.search.containsUser(this.search.users, mUser)) {
					    this.search.users.add(mUser);
					}
				}
				this.search.initUserList();
				this.search.refreshUserList();
			}
		}
	}
	
	@Override
	protected ArrayList<User> doInBackground(Void... params) {
		if(Log.D()) Log.d(search.logTag, "doInBackground");
		ArrayList<User> list = new ArrayList<User>();
		// Searches online only when AppStatusUtil.hasNetwork is set and no users are loaded
		// yet; otherwise the cache is read.
		if (AppStatusUtil.hasNetwork && this.search.users.size() == 0) {
			boolean onlineUser = false;
			try {
				ArrayList<User> users = WeiboMessages.searchUsers(this.search, this.search.channel, this.search.searchKey, this.search.userPage);
				if (users != null) {
					for (User u : users) {
						if (!this.search.containsUser(list, u)) {
						    list.add(u);
						}
					}
					// A non-null page advances userPage, for example from 1 to 2, so the next
					// online search requests the following page.
					onlineUser = true;
					this.search.onlineUser = onlineUser;
					this.search.userPage++;
				}else{
					this.search.onlineUser = onlineUser;
					this.search.userPage = 1; // reset the page count
				}
			}catch (UnsupportedEncodingException e) {
				// On an encoding failure the list stays empty, and onlineUser and userPage keep
				// their previous values.
				e.printStackTrace();
			}
		}else{
			// Cache results are deduplicated the same way but leave onlineUser and userPage
			// untouched.
			ArrayList<User> readedIds = CacheStore.getInstance(this.search).getUserCache(this.search.searchKey);
			if(Log.D()) Log.d(search.logTag, "doInBackground list = " + readedIds);
			if (null != readedIds) {
				if(Log.D()) Log.d(search.logTag, "doInBackground list.size = " + readedIds.size());
				for (User user : readedIds) {
					if (!this.search.containsUser(list, user)) {
					    list.add(user);
					}
				}
			}
		}
		return list;
	}
	
}
