/*
 * Plays the low-quality video url, falling back to the high-quality url when there is no
 * low-quality one; with neither url, the click does nothing.
 */
package com.rennozo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennozo.data.PlayButton;
import com.rennozo.init.VideoUrlResolver;

class PlayLowQualityClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final PlayButton button;
	PlayLowQualityClickListener(MessageRowFiller filler, PlayButton playButton) {
		owner = filler;
		button = playButton;
	}
	@Override
	public void onClick(View v) {
		String url = button.lowQuality;
		// For example, a button with a null lowQuality and a set highQuality opens highQuality.
		if (url == null) {
			url = button.highQuality;
		}
		if (url != null) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// The mp4 type is chosen from the url that is opened.
			if (VideoUrlResolver.canPlayByDefaultPlayer(owner.host.activity, url)) {
				it.setDataAndType(uri, "video/mp4");
			}
			
			owner.host.activity.startActivity(it);
		}
	}
}
