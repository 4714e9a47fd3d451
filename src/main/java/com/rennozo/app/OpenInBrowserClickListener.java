/*
 * Opens the activity's short url with a view intent and finishes the screen; with no short url the
 * click is ignored and the screen stays open.
 */
package com.rennozo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenInBrowserClickListener implements View.OnClickListener {
	
	final WebViewLocal activity;
	OpenInBrowserClickListener(WebViewLocal local) {
		activity = local;
	}
	@Override
	public void onClick(View v) {
		if (activity.shortUrl != null) {
			Uri uri = Uri.parse(activity.shortUrl);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			
			activity.startActivity(it);
			activity.finish();
			
		}
	}
}
