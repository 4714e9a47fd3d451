/*
 * Handles a tap on a hot trend. The trend's name is stored as a notice item in NoticeCache, and
 * the trends screen closes with result code 99 for its caller to read.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.data.NoticeItem;
import com.rennozo.provider.NoticeCache;
import com.rennozo.util.Log;

class HotTrendClickListener implements AdapterView.OnItemClickListener {
	
	final HotTrends trends;

	HotTrendClickListener(HotTrends _trends) {
		this.trends = _trends;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (Log.D()) {
			Log.d(trends.logTag, "onListItemClick position = "
					+ position);
		}
		
		TrendHot trend = (TrendHot) trends.adapter.getItem(position);
		// A null item is ignored, and the screen stays open.
		if (trend != null) {
			NoticeItem noticeItem = new NoticeItem(901);
			noticeItem.pos = 1000;
			noticeItem.name = trend.name;
			noticeItem.targetId = trend.name;
			NoticeCache.addNotice(trends, noticeItem);
			trends.setResult(99);
			trends.finish();
		}
	}
}
