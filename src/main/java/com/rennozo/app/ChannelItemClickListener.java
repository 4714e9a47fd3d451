/*
 * Handles taps on the channel list, where only the first row acts: it refreshes the list with a
 * progress indicator, and taps on every other row are ignored.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.AdapterView;

import com.rennozo.util.Log;

class ChannelItemClickListener implements AdapterView.OnItemClickListener {
	final Channels activity;
	ChannelItemClickListener(Channels channels) {
		activity = channels;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (Log.D()) {
			Log.d(activity.logTag, "onListItemClick");
		}
		if (position == 0) {
			activity.refreshWithProgress();
		}
	}
	
}
