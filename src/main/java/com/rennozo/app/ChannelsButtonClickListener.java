/*
 * Forwards a button click to the Channels activity's Weibo authorization flow.
 */
package com.rennozo.app;

import android.view.View;

class ChannelsButtonClickListener implements View.OnClickListener {
	final Channels activity;
	ChannelsButtonClickListener(Channels channels) {
		activity = channels;
	}

	@Override
	public void onClick(View v) {
		activity.authorizeWeibo();
	}
}
