/*
 * Configures a WebView with plugins, JavaScript, file access and cache-first loading. It clears
 * the cache when the time of the last clear, stored in the app config, is 12 hours or more away.
 * Every scroll-range computation is watched so the view can set its own height to the content
 * height and ask an attached PageView to remeasure.
 */
package com.rennozo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

public class LocalWebView extends WebView {

    private static final String TAG = "RennoZo." + LocalWebView.class.getSimpleName();

    private static final String PREF_LAST_WEBVIEW_TIME = "last_webview_time";
    private PageView page;
    private int height;

    public LocalWebView(Context context) {
        this(context, null);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        checkCache(context);
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        // Images load automatically only if wifi was on when this view was constructed.
        settings.setLoadsImagesAutomatically(AppStatusUtil.hasWifi);
        settings.setLoadWithOverviewMode(false);
        // Cached content is used when present, and the network only when it is not.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDefaultTextEncodingName("UTF-8");
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public void setLargeTextSize() {
        WebSettings settings = getSettings();
        settings.setTextSize(WebSettings.TextSize.LARGER);
    }

    private void checkCache(Context context) {
        // Clears the cache when now and the stored time are at least 12 * 3600 * 1000 = 43,200,000
        // ms apart in either direction; with no stored time the default 0 forces a clear on first
        // use.
        long old = CommonUtils.getConfigLong(context, PREF_LAST_WEBVIEW_TIME, 0L);
        long current = System.currentTimeMillis();
        if (Math.abs((current - old)) >= 12 * 3600 * 1000) {
            clearCache(true);
            CommonUtils.putConfigLong(context, PREF_LAST_WEBVIEW_TIME, current);
        }
    }

    public void setPageView(PageView view) {
        page = view;
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Reads the content height from the WebView's own range calculation and passes it on
        // before returning it unchanged.
        int range = super.computeVerticalScrollRange();
        notifyVerticalScrollRange(range);
        return range;
    }

    private void notifyVerticalScrollRange(int range) {
        // Acts only when a PageView is attached and the range is positive and differs from the
        // last one, so repeated calls with the same height cause no new layout pass. The view then
        // becomes full width and exactly as tall as its content.
        if (page != null && range > 0 && range != height) {
            if (Log.D()) {
                Log.d(TAG, "notifyVerticalScrollRange");
            }
            height = range;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    height);
            page.requestMeasure();
            setLayoutParams(lp);
        }
    }

}
