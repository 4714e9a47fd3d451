/*
 * Shows a URL in a full-screen web view over a translucent, title-less theme and turns the final
 * redirect into a listener call. onCreate builds the view tree and starts the load.
 * WeiboWebViewClient, given this dialog, calls handleRedirectUrl, which also stores the access
 * token on mWeibo. Pressing back counts as a cancel.
 */
package com.rennozo.channel.weibo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * The sign-in page in a web view. WeiboWebViewClient hands the redirect URL back here; its
 * parameters (query or fragment) go to the listener: a token to onComplete, "access_denied" to
 * onCancel, any other error to onWeiboException as "error_code:error".
 */
public class WeiboDialog extends Dialog {

	final Weibo mWeibo;
	final WeiboDialogListener mListener;
	private final String mUrl;

	ProgressDialog mSpinner;
	WebView mWebView;
	FrameLayout mContent;
	RelativeLayout webViewContainer;

	public WeiboDialog(Weibo weibo, Context context, String url, WeiboDialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mWeibo = weibo;
		mUrl = url;
		mListener = listener;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContent = new FrameLayout(getContext());

		webViewContainer = new RelativeLayout(getContext());
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WeiboWebViewClient(this));
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.setVisibility(View.INVISIBLE);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mContent);

		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onBackPressed() {
		// The listener hears of the cancel before super closes the dialog.
		mListener.onCancel();
		super.onBackPressed();
	}

	void handleRedirectUrl(WebView view, String url) {
		Uri uri = Uri.parse(url.replaceFirst("#", url.indexOf('?') < 0 ? "?" : "&"));
		Bundle values = new Bundle();
		// For a name that appears twice, getQueryParameter gives the first value, so only that one
		// is kept.
		for (String name : uri.getQueryParameterNames()) {
			values.putString(name, uri.getQueryParameter(name));
		}
		String error = values.getString("error");
		String errorCode = values.getString("error_code");
		if (error == null && errorCode == null) {
			// The token is set on mWeibo before onComplete, so a listener that reads it back from
			// mWeibo finds it there.
			mWeibo.setAccessToken(values.getString("access_token"));
			mListener.onComplete(values);
		} else if ("access_denied".equals(error)) {
			mListener.onCancel();
		} else {
			// A missing or non-numeric error_code leaves -1, and the message then starts with
			// "null:" or that text.
			int code = -1;
			try {
				code = Integer.parseInt(errorCode);
			} catch (NumberFormatException e) {
				// no code: stays -1
			}
			mListener.onWeiboException(new WeiboException(errorCode + ":" + error, code));
		}
	}
}
