/*
 * Loads followed users for the owner fragment's channel off the UI thread and merges them into the
 * owner's lists. doInBackground picks the source from the refresh and fetchMore flags and touches
 * only the owner's cursor through fetchUsers, never users or userNames. onPostExecute runs on the
 * UI thread: it hides the spinner and empty view, clears the lists when refreshing, appends new
 * rows, and ends with the owner's updateViews.
 */
package com.rennozo.followings;

import android.text.TextUtils;
import android.view.View;

import com.rennozo.app.Followings2;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;

import java.util.ArrayList;

class FollowingsLoadTask extends BackgroundTask<Void, ArrayList<UserWithPinYinHeaderChar>, ArrayList<UserWithPinYinHeaderChar>> {
    
    final FollowingsFragment owner;
    /**
     * Set by FollowingsFragment.loadData, which passes at most one of refresh and fetchMore as
     * true.
     */
    final boolean refresh;
    final Followings2 activity;
    final boolean fetchMore;

    FollowingsLoadTask(FollowingsFragment owner, boolean refresh, Followings2 activity, boolean fetchMore) {
        this.owner = owner;
        this.refresh = refresh;
        this.activity = activity;
        this.fetchMore = fetchMore;
    }

    @Override
    protected ArrayList<UserWithPinYinHeaderChar> doInBackground(
            Void... v) {
        if (Log.D()) {
            Log.d(owner.tag, "doInBackground channel = " + String.valueOf(owner.channel));
        }

        ArrayList<UserWithPinYinHeaderChar> friends = new ArrayList<UserWithPinYinHeaderChar>();

        // Sets the cursor to 0 before fetching; both lists are emptied on the UI thread in
        // onPostExecute, so the result replaces the old list instead of adding to it.
        if (refresh) {
            owner.nextCursor = 0;
            friends = owner.fetchUsers(activity, owner.channel, owner.channel.profile.user_id, owner.nextCursor);
        }

        if (fetchMore) {
            // Fetches the page at the cursor left by the previous network fetch.
            friends = owner.fetchUsers(activity, owner.channel, owner.channel.profile.user_id, owner.nextCursor);
        }

        // With neither flag set, the cached list for the channel id is used. Only an empty or
        // missing cache falls back to the network at the current nextCursor, which is -1 before
        // any fetch.
        if (!refresh && !fetchMore) {
            // 从本地缓存获取
            friends = CacheStore.getInstance(activity).getFriendsWithPinYin(owner.channel._id);
            if (friends == null || friends.size() == 0) {
                friends = owner.fetchUsers(activity, owner.channel, owner.channel.profile.user_id, owner.nextCursor);
            }
        }

        return friends;
    }

    @Override
    protected void onPostExecute(ArrayList<UserWithPinYinHeaderChar> result) {
        if (Log.D()) {
            Log.d(owner.tag, "onPostExecute result = " + result);
        }

        owner.hideLoadMoreProgress();
        // Hiding the empty view also releases reload's in-progress guard.
        owner.emptyView.setVisibility(View.GONE);
        if (refresh) {
            owner.users.clear();
            owner.userNames.clear();
        }
        // A row is added only when its name is non-empty and not yet in userNames. For example, a
        // fetch-more page repeating "Ann" from page one adds nothing for that row.
        if (result != null) {
            for (UserWithPinYinHeaderChar userItem : result) {
                String userName = userItem.name;
                if (!TextUtils.isEmpty(userName)
                        && !owner.userNames.contains(userName)) {
                    owner.userNames.add(userName);
                    owner.users.add(userItem);
                }
            }
        }
        // updateViews notifies the adapter and sets the footer from the new nextCursor.
        owner.updateViews();
    }
    
}
