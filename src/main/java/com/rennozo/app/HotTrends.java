/*
 * Lists hot trend topics for the current user's channel. initWithBundle picks the channel;
 * fillContent starts HotTrendsLoadTask only while no trends are held and then sets up the list.
 * The adapter reads trends directly, so after that list changes refreshView must be called to
 * redraw the rows.
 */
package com.rennozo.app;

import android.os.Bundle;
import android.widget.ListView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.data.Channel;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HotTrends extends BaseActivity {

	final List<TrendHot> trends = new ArrayList<TrendHot>();
	Channel channel;
	TrendHotAdapter adapter;
	ListView listView;

	@Override
	protected int getLayoutResId() {
		return R.layout.hottrends;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_hottrends;
	}

	@Override
	protected void fillContent() {
		if (trends.size() == 0)
			loadTrends();
		initList();
	}

	@Override
	protected boolean initWithBundle(Bundle state) {
		// Keeps a channel that is already set, and returns true even when no current user is
		// found.
		if (channel == null)
			channel = CurrentUserUtil.getCurrentUser(this);
		return true;
	}

	private void loadTrends() {
		if (Log.D()) {
			Log.d(logTag, "load remote hottrends");
		}
		HotTrendsLoadTask task = new HotTrendsLoadTask(this);
		task.execute(new Void[0]);
	}

	/**
	 * Setup runs only while adapter is null, so repeated fillContent calls leave the list as it
	 * is.
	 */
	private void initList() {
		if (adapter == null) {
			adapter = new TrendHotAdapter(this, this, trends);
			listView = (ListView) findViewById(android.R.id.list);
			listView.setFastScrollEnabled(true);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setDivider(null);
			listView.setCacheColorHint(0);
			listView.setEmptyView(findViewById(R.id.empty));

			// we don't want list's onclick highlight effect, so we set its
			// alpha value to 0
			listView.getSelector().setAlpha(0);
			listView.setOnItemClickListener(new HotTrendClickListener(this));
			listView.setAdapter(adapter);
		}
	}

	final void refreshView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

}
