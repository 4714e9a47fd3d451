/*
 * Fetches the daily hot trends for the screen's channel off the UI thread and merges them into the
 * shown list. The empty view is hidden either way. On success, trends not already listed are
 * appended and the list is refreshed; a null result shows a network error toast instead.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.util.ArrayList;

class HotTrendsLoadTask extends
		BackgroundTask<Void, ArrayList<TrendHot>, ArrayList<TrendHot>> {

	final HotTrends trends;

	HotTrendsLoadTask(HotTrends _trends) {
		super();
		this.trends = _trends;
	}

	@Override
	protected void onPostExecute(ArrayList<TrendHot> result) {
		if (Log.D()) {
			Log.d(trends.logTag, "onPostExecute");
		}

		if (trends.listView.getEmptyView() != null) {
			trends.listView.getEmptyView().setVisibility(View.GONE);
		}

		// This test is false only for null, which is how a failed fetch is told apart from an
		// empty one.
		if (result instanceof ArrayList<?>) {
			for (TrendHot trend : result) {
				if (!trends.trends.contains(trend)) {
					trends.trends.add(trend);
				}
			}
			trends.refreshView();
		} else {
			Toast.makeText(trends, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Override
	protected ArrayList<TrendHot> doInBackground(Void... params) {
		if (Log.D()) {
			Log.d(trends.logTag, "doInBackground");
		}
		return WeiboMessages.getTrendsDailyHot(trends, trends.channel);
	}
}
