/*
 * Drives a Weibo login dialog's web view: loads reaching the dialog's redirect URL are handed to
 * the dialog and close it, other links open in an external browser, load errors go to the dialog's
 * listener, and a spinner shows until each page finishes.
 */
package com.rennozo.channel.weibo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennozo.R;

class WeiboWebViewClient extends WebViewClient {
	final WeiboDialog dialog;

	WeiboWebViewClient(WeiboDialog weiboDialog) {
		this.dialog = weiboDialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("Weibo-WebView", "Redirect URL: " + url);
		// Returning true keeps the web view from loading the redirect URL itself.
		if (url.startsWith(dialog.mWeibo.getRedirectUrl())) {
			dialog.handleRedirectUrl(view, url);
			dialog.dismiss();
			return true;
		}

		// launch non-dialog URLs in a full browser
		dialog.getContext()
				.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// Returning true keeps the dialog's web view on its current page.
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Any load error passes its description, code and URL to the listener and then closes the
		// dialog.
		dialog.mListener.onError(new DialogError(description, errorCode,
				failingUrl));
		dialog.dismiss();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d("Weibo-WebView", "onPageStarted URL: " + url);
		// Catches redirect loads that never pass through shouldOverrideUrlLoading, such as one
		// started by loadUrl; stopLoading keeps the page from being fetched.
		if (url.startsWith(dialog.mWeibo.getRedirectUrl())) {
			dialog.handleRedirectUrl(view, url);
			view.stopLoading();
			dialog.dismiss();
			return;
		}
		super.onPageStarted(view, url, favicon);
		dialog.mSpinner.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.d("Weibo-WebView", "onPageFinished URL: " + url);
		super.onPageFinished(view, url);
		dialog.mSpinner.dismiss();
		// Once webView is fully loaded, set the mContent background to be
		// transparent and show the web view.
		dialog.mContent.setBackgroundColor(Color.TRANSPARENT);
		dialog.webViewContainer.setBackgroundResource(R.drawable.dialog_bg);
		dialog.mWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Any SSL error cancels the load; the listener is not told and the dialog stays open.
		handler.cancel();
	}

}
