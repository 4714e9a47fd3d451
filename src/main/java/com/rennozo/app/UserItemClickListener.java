/*
 * Handles taps on Search's user list. A row index past the loaded users starts fetching more
 * users, and any other row opens that user's detail by id.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.channel.weibo.User;
import com.rennozo.util.Log;

class UserItemClickListener implements AdapterView.OnItemClickListener {

	final Search search;
	
	UserItemClickListener(final Search _search) {
		this.search = _search;
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position,
            long id) {
        if(Log.D()) Log.d(this.search.logTag, "onItemClick position = " + position);
        // For example, position 20 with 20 users loaded calls startFetchMore(true) instead of
        // opening a user.
        if (position >= this.search.users.size()) {
            this.search.startFetchMore(true);
        } else {
			User user = (User)this.search.userAdapter.getItem(position);
			if(Log.D()) Log.d(this.search.logTag, "onItemClick position = " + position + ", user = " + user);
            if (null != user) {
				// user.id is converted to a String for launchUserDetailById; a null item from the
				// adapter is ignored.
				String userid = String.valueOf(user.id);
            	if(Log.D()) Log.d(this.search.logTag, "onItemClick position = " + position + ", userid = " + user.id);
                this.search.launchUserDetailById(userid);
			}
        }
    }

}
