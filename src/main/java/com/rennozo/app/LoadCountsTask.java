/*
 * Fetches count data for the url on a background thread and merges it into the message through
 * applyCounts. The count buttons are then refreshed on the UI thread with the message that
 * applyCounts returned.
 */
package com.rennozo.app;

import com.rennozo.channel.weibo.Count;
import com.rennozo.data.UMessage;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class LoadCountsTask extends BackgroundTask<Void, Integer, UMessage> {
	
	final MessageRowFiller owner;
	final String url;
	LoadCountsTask(MessageRowFiller filler, String str) {
		owner = filler;
		url = str;
	}


	@Override
	protected UMessage doInBackground(Void... params) {
		
		ArrayList<Count> list = WeiboMessages.getCounts(owner.host.activity, owner.channel, url);
		// retry once when the first request returns nothing
		if (list == null || list.size() == 0) {
			list = WeiboMessages.getCounts(owner.host.activity, owner.channel, url);
		}
		
		// applyCounts also receives a null or empty list when both tries fail.
		return owner.applyCounts(list, url);
	}

    @Override
	protected void onPostExecute(UMessage result) {
    	owner.updateCountButtons(result);
	}
	

	
}
