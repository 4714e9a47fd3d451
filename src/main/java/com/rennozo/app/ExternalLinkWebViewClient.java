/*
 * Web client for a message's embedded web content. A page that finishes loading in a WebView not
 * yet attached is embedded into the row, while link taps in a view that is already attached are
 * handed to an outside activity.
 */
package com.rennozo.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennozo.data.WebviewFile;
import com.rennozo.ui.LocalWebView;
import com.rennozo.util.Log;

class ExternalLinkWebViewClient extends WebViewClient {
	final MessageRowFiller owner;
	final WebviewFile file;
	ExternalLinkWebViewClient(MessageRowFiller filler, WebviewFile webviewFile) {
		owner = filler;
		file = webviewFile;
	}
	@Override
	public void onPageFinished (WebView view, String url) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "onPageFinished url=" + url);
		}
		super.onPageFinished(view, url);
		if (view != null) {
			// A view without a parent has not been embedded yet; once it is embedded, later page
			// finishes skip this block.
			boolean added = view.getParent() != null;
			if (!added) {
				// Video pages get the larger text size before the view is embedded.
				if (com.rennozo.init.VideoUrlResolver.isH2wVideo(owner.host.activity, url)) {
					LocalWebView localView = (LocalWebView)view;
					localView.setLargeTextSize();
				}
				owner.embedWebView(view, file.url);
			}
		}
	}
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "shouldOverrideUrlLoading url=" + url);
		}
		if (url != null) {
			// A detached view returns false and loads the url itself, which lets the first page
			// finish and trigger embedding.
			boolean added = view != null && view.getParent() != null;
			if (added) {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// Video urls get the mp4 type so that a video player can take the intent.
				if (com.rennozo.init.VideoUrlResolver.isVideoUrl(owner.host.activity, url)) {
					it.setDataAndType(uri, "video/mp4");
				}
				owner.host.activity.startActivity(it);
				ret = true;
			}
		}
		return ret;
	}
}
