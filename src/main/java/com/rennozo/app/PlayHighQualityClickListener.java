/*
 * Starts a view intent for the high-quality video url. The intent is marked as mp4 only when the
 * default player can handle that url; otherwise it carries just the url.
 */
package com.rennozo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennozo.data.PlayButton;
import com.rennozo.init.VideoUrlResolver;

class PlayHighQualityClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final PlayButton button;
	PlayHighQualityClickListener(MessageRowFiller filler, PlayButton playButton) {
		owner = filler;
		button = playButton;
	}
	@Override
	public void onClick(View v) {
		Uri uri = Uri.parse(button.highQuality);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		if (VideoUrlResolver.canPlayByDefaultPlayer(owner.host.activity, button.highQuality)) {
			it.setDataAndType(uri, "video/mp4");
		}
		
		owner.host.activity.startActivity(it);
		
	}
	
}
