/*
 * Builds the trend suggestion list: cached trends for the owner's channel first, then new daily
 * hot trends from the network. The list is shown only if it ends up non-empty.
 */
package com.rennozo.app;

import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class TrendsLoadTask extends BackgroundTask<Void, Integer, Integer> {

	final CommentMessage owner;
	
	TrendsLoadTask(CommentMessage owner) {
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (Log.D()) {
			Log.d(owner.logTag, "onPostExecute");
		}
		if (owner.trendNames.size() > 0) {
			// The adapter is rebuilt from the freshly filled list before the suggestions are
			// shown.
			owner.initTrendAdapter();
			owner.showSuggestions();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(owner.logTag, "doInBackground");
		}
		String channelId = owner.channel._id;
		ArrayList<String> list = CacheStore.getInstance(owner).getTrends(
				channelId);
		if (Log.D()) {
			Log.d(owner.logTag, "startLoadTrends list = " + list);
		}
		// The list is rebuilt from scratch on each run.
		owner.trendNames.clear();
		if (list != null) {
			for (String user : list) {
				if (!owner.trendNames.contains(user)) {
					owner.trendNames.add(user);
				}
			}
		}
		// The channel is looked up again by id for the network call.
		Channel channel = ChannelManager.getChannelById(owner,
				channelId);
		ArrayList<TrendHot> alist = WeiboMessages.getTrendsDailyHot(
				owner, channel);
		if (alist != null) {
			// at most 5 new hot trends are added
			int count = 0;
			for (TrendHot user : alist) {
				if (!owner.trendNames.contains(user.name)) {
					owner.trendNames.add(user.name);
					count++;
				}
				// Only newly added names are counted, and the limit is checked after each item.
				// With hot trends X, Y, X and a limit of 2, the loop stops after Y.
				if (count >= 5) {
					break;
				}
			}
		}

		// The return value carries nothing; onPostExecute reads the owner's list instead.
		return 0;
	}

}
