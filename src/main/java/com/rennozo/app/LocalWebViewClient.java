/*
 * Web client for the local web view screen. It shows the view when a page starts, copies the page
 * title into the title bar when the page finishes, and sends every link tap to an outside
 * activity. All three callbacks do nothing once the activity is exiting.
 */
package com.rennozo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennozo.util.Log;

class LocalWebViewClient extends WebViewClient {
	final WebViewLocal activity;
	LocalWebViewClient(WebViewLocal local) {
		activity = local;
	}
	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		if (Log.D()) {
			Log.d(activity.logTag, "onPageStarted url=" + url);
		}
		// While exiting, even the super call is skipped.
		if (!activity.exiting) {
			super.onPageStarted(view, url, favicon);
			if (activity.webView != null) {
				activity.showWeb();
				// Video pages get the larger text size.
				if (com.rennozo.init.VideoUrlResolver.isH2wVideo(activity, url)) {
					activity.webView.setLargeTextSize();
				}
			}
		}
	}
	@Override
	public void onPageFinished (WebView view, String url) {
		if (Log.D()) {
			Log.d(activity.logTag, "onPageFinished url=" + url);
		}
		if (!activity.exiting) {
			super.onPageFinished(view, url);
			// A null title keeps the text already in the title bar.
			String title = activity.webView.getTitle();
			if (title != null) {
				activity.titleView.setText(title);
			}
		}
	}
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;
		if (Log.D()) {
			Log.d(activity.logTag, "shouldOverrideUrlLoading url=" + url);
		}
		// Returning true for every non-null url means the web view never follows links itself,
		// even when no activity can take the url.
		if (!activity.exiting && url != null) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			if (com.rennozo.init.VideoUrlResolver.isVideoUrl(activity, url)) {
				it.setDataAndType(uri, "video/mp4");
			}
			try {
				activity.startActivity(it);
			} catch (ActivityNotFoundException e) {
				if (Log.D()) {
					Log.d(activity.logTag, "no activity for url=" + url);
				}
			}
			ret = true;
			
		}
		return ret;
	}
}
