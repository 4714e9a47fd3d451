/*
 * Builds the screen's trend suggestions on a background thread. The cached trends for the channel
 * come first, followed by up to five hot trends from the network that are not already listed.
 * Afterwards the suggestion list is set up and refreshed, but only if any names were found.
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

class LoadTrendsTask extends BackgroundTask<Void, Integer, Integer> {

	final NewMessage message;
	
	LoadTrendsTask(NewMessage message) {
		this.message = message;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (Log.D()) {
			Log.d(message.logTag, "onPostExecute");
		}
		
		if (message.trendNames.size() > 0) {
			message.initTrendSuggestList();
			message.refreshSuggestList();
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(message.logTag, "doInBackground");
		}

		ArrayList<String> screenNames = CacheStore
				.getInstance(message)
				.getTrends(message.channelId);
		if (Log.D()) {
			Log.d(message.logTag, "startLoadTrends list = "
					+ screenNames);
		}
		
		// trendNames is cleared and refilled here, off the UI thread, and onPostExecute reads it
		// afterwards.
		message.trendNames.clear();
		if (screenNames != null) {
			for (String name : screenNames) {
				if (!message.trendNames.contains(name)) {
					message.trendNames.add(name);
				}
			}
		}
		
		// Example: a cache of [a, b] and hot trends [b, c, d, e, f, g, h] give a, b, c, d, e, f,
		// g. The b is skipped and does not count toward the five.
		int needCounts = 5;
		Channel channel = ChannelManager
				.getChannelById(message, message.channelId);
		// 获取热门话题
		ArrayList<TrendHot> hotTrends = WeiboMessages.getTrendsDailyHot(message, channel);
		if (hotTrends != null) {
			for (TrendHot trendHot : hotTrends) {
				String name = trendHot.name;
				if (!message.trendNames.contains(name)) {
					message.trendNames.add(name);
					needCounts--;
				}
				// Add at most five new hot trends
				if (needCounts <= 0) {
					break;
				}
			}
		}
		// onPostExecute does not use the returned value.
		return 0;
	}
}
