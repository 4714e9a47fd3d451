/*
 * Activity that shows a web page for a url in an in-app LocalWebView, preferring locally cached
 * html. fillContent reuses an existing view, or reads cached html by shortUrl. Missing html goes
 * to LoadHtmlTask, and html that initWeb cannot render goes to loadWeb. initWeb may replace url
 * with the cached original or a redirect, while shortUrl keeps the launch url as the cache key.
 * onDestroy clears running and onBackPressed sets exiting, so other code in the app can check
 * them.
 */
package com.rennozo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.WebviewFile;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.storage.CacheStore;
import com.rennozo.ui.LocalWebView;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceDownloader;

/**
 * WebViewLocal implement WebView in local app
 * 1. load html from local cache
 * 2. start a task to load the html if it's not in local cache
 * 3. render the html page.
 */
public class WebViewLocal extends BaseActivity {
    LocalWebView webView;
    TextView titleView;
    /**
     * url may be rewritten by initWeb, while shortUrl stays the key used for the local html cache.
     */
    String url;
    String shortUrl;
	boolean exiting;
    boolean running = true;
    private boolean isFlashPage;
    /**
     * Set only by initWeb; loadWeb uses it to load inside the app, and initWebView uses it to
     * choose the wide viewport.
     */
    private boolean transcoded;

    @Override
    protected int getLayoutResId() {
        return R.layout.webview;
    }
    
    @Override
    protected int getTitleResId() {
        // Returns no title resource; the title text is set from the url or the page title instead.
        return 0;
    }
    
    @Override
    protected int getTitleBarLayoutId() {
        return R.layout.title_bar_web;
    }

   



    /**
     * An existing web view is reloaded and reattached. Otherwise cached html is tried first and
     * downloaded if absent. Cached html that can't be rendered falls back to loadWeb.
     */
    @Override
    protected void fillContent() {
        titleView = (TextView) findViewById(R.id.title_bar_text);
        if (webView != null) {
            titleView.setText(webView.getTitle());
            webView.reload();
            showWeb();
        } else {
            String html = ResourceDownloader.getLocalHtmlByUrl(this, shortUrl);
            
            if (html == null) {
                startLoadHtml();
            } else if(!initWeb(html)){
                loadWeb();
            }
        }
    }

	@Override
	protected void setupButtons(){
		// The right title-bar button is shown with a fixed label and opens the current page
		// outside the app.
		Button originalPageButton = (Button) this.findViewById(R.id.title_bar_right_button);
        originalPageButton.setVisibility(View.VISIBLE);
        originalPageButton.setText("原网页");
        originalPageButton.setOnClickListener(new OpenInBrowserClickListener(this));
	};

   final void loadWeb() {
        if (Log.D()) {
            Log.d(logTag, "loadWeb");
        }

		// Only the two transcoder prefixes, or a transcoded url, load inside the app. Any other url
		// goes to an external viewer and this activity finishes.
		if ((url
				.startsWith(VideoUrlResolver.getH2wBaseUrl() + "h2wdisplay.php?u=")
				|| url.startsWith("http://t.sina.cn/dpool/ttt/sinaurlc.php?u=") || transcoded)) {
            initWebView();
			webView.loadUrl(url);
            titleView.setText(url);
        } else {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            finish();
        }
    }

    /**
     * Returns true only when simplified html was loaded. A usable redirect returns false with
     * transcoded still true, so loadWeb loads the redirect in the view.
     */
    final boolean initWeb(String html) {
        boolean ret = false;
        if (Log.D()) {
            Log.d(logTag, "initWeb");
        }
        if (html != null) {
            String contentType = "text/html";
            CacheStore cacheStore = CacheStore.getInstance(this);
            // The cached entry is looked up by url; its original url replaces url, and any content
            // type parameters are dropped, so "text/html; charset=gbk" becomes "text/html".
            WebviewFile wf = cacheStore.getHtml(url);
            if (wf != null) {
                if (wf.orgUrl != null) {
                    url = wf.orgUrl;
                }
                if (wf.contentType != null) {
                    contentType = wf.contentType;
                    int index = contentType.indexOf(';');
                    if (index > 0) {
                        contentType = contentType.substring(0, index);
                    }
                }
            }

            // isFlashPage holds checkIsFlash's result. Flash pages are processed only when
            // getFlashPlayerState returns 1.
            isFlashPage = VideoUrlResolver.checkIsFlash(this, url, html);
            if (!isFlashPage || AppStatusUtil.getFlashPlayerState(this) == 1) {
                transcoded = VideoUrlResolver.shouldRedirect(this, url);
                if (transcoded) {
                    String redirectUrl = VideoUrlResolver.getRedirectUrl(this, url, html);
                    // A redirect is used only when it starts with "http"; otherwise transcoded is
                    // cleared and the simplified html is tried instead.
                    if (redirectUrl == null || !redirectUrl.startsWith("http")) {
                        transcoded = false;
                    } else {
                        url = redirectUrl;
                        return ret;
                    }
                }
                String simpleHtml = VideoUrlResolver.getSimpleHtml(this, url, html);
                    // When simplification returns null, ret stays false and fillContent falls back
                    // to loadWeb.
                    if (simpleHtml != null) {
                    initWebView();
                    webView.loadDataWithBaseURL(url, simpleHtml, contentType, "utf-8", null);
                    titleView.setText(url);
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    private void initWebView() {
        webView = new LocalWebView(this);
        // Flash and transcoded pages get a wide viewport and overview mode.
        if (isFlashPage || transcoded) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }
        webView.setWebViewClient(new LocalWebViewClient(this));
    }

    private void startLoadHtml() {
        if (Log.D()) {
            Log.d(logTag, "startLoadHtml");
        }
        
        // The url is shown as the title while LoadHtmlTask fetches the html.
        titleView.setText(url);
        new LoadHtmlTask(this).startTask(new Void[0]);
    }
    
    /**
     * Replaces whatever is in layout_web with the current view; with no view it does nothing.
     */
    final void showWeb() {
 	   if (Log.D())
 	       Log.d(logTag, "showWeb");
 	   if (webView != null) {
 	       webView.setLayoutParams(new RelativeLayout.LayoutParams(
 	               RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
 	       RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_web);
 	       rl.removeAllViews();
 	       rl.addView(webView);
 	   }
 	}

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {
        // A fresh launch sets shortUrl equal to url; on restore only url is required and shortUrl
        // may be null.
        boolean ret = true;
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("state_url");
            shortUrl = savedInstanceState.getString("state_short_url");
            if (url == null) {
                ret = false;
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                url = intent.getStringExtra("extra_url");
                shortUrl = url;
                if (url == null) {
                    ret = false;
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are skipped, so a missing key restores as null.
        if (url != null) {
            outState.putString("state_url", url);
        }
        if (shortUrl != null) {
            outState.putString("state_short_url", shortUrl);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (webView != null) {
            exiting = true;
            // After setting exiting, an empty html document is loaded into the view.
            webView.loadDataWithBaseURL(null, "<html></html>", "text/html", "utf-8", null);
        } 
    }
}
