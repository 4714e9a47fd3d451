package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennozo.MessagesOnlineTest;
import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.WebviewFile;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceDownloader;

import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewLocalTest {

	private Channel alice;

	@Before
	public void setUp() {
		TestSupport.resetStub();
		AppStatusUtil.isInBackground = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
	}

	private static WebViewLocal open(String url) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewLocal.class);
		i.putExtra("extra_url", url);
		return Robolectric.buildActivity(WebViewLocal.class, i).setup().get();
	}

	@Test
	public void showsTheCachedPageAndHandsTheOriginalToTheBrowser() {
		// A page of the stand-in, cached the way the message pager preloads links.
		String url = TestSupport.startStub() + "oauth2/authorize?redirect_uri=x";
		assertTrue(ResourceDownloader.downloadHtml(RuntimeEnvironment.getApplication(), alice, url, false) > 0);

		WebViewLocal w = open(url);
		ShadowWebView web = shadowOf(w.webView);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h3>Sign in</h3>"));
		assertEquals(url, ((TextView) w.findViewById(R.id.title_bar_text)).getText().toString());
		// the web view's own callbacks when the page starts and ends
		web.getWebViewClient().onPageStarted(w.webView, url, null);
		web.getWebViewClient().onPageFinished(w.webView, url);
		assertSame(w.webView, ((ViewGroup) w.findViewById(R.id.layout_web)).getChildAt(0));

		// a link in the page and the "original page" button go to the browser
		web.getWebViewClient().shouldOverrideUrlLoading(w.webView, url + "&next=1");
		assertEquals(url + "&next=1", shadowOf(w).getNextStartedActivity().getDataString());
		Button original = (Button) w.findViewById(R.id.title_bar_right_button);
		original.performClick();
		Intent browser = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		assertTrue(w.isFinishing());
	}

	@Test
	public void aPageThatCannotBeLoadedGoesToTheBrowser() {
		// Pages of the microblog's own site are not transcoded, and nothing is fetched for them.
		String url = "http://weibo.com/" + TestSupport.BOB_UID;
		WebViewLocal w = open(url);
		TestSupport.waitFor(() -> w.isFinishing());
		Intent browser = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void aSongPageIsRedirectedToItsPlayerInside() throws Exception {
		// A cached song page (put in the cache as a download leaves it) is opened at its player
		// address; the page itself is never fetched here.
		String url = "http://music.sina.com.cn/yueku/i/1.html";
		WebviewFile file = new WebviewFile();
		file.url = url;
		file.orgUrl = url;
		file.contentType = "text/html; charset=utf-8";
		file.fileName = "song.html";
		try (FileWriter out = new FileWriter(ImageUtils.dirPath + file.fileName)) {
			out.write("<html><body><a class=\"hidden1\" onclick=\"play([42,true,7)\">play</a></body></html>");
		}
		CacheStore.getInstance(RuntimeEnvironment.getApplication()).putHtml(url, file, 0);

		WebViewLocal w = open(url);
		assertEquals("http://music.sina.com.cn/yueku/m.php?id=42&FLAG_ADDLIST=0&coFlag=7",
				shadowOf(w.webView).getLastLoadedUrl());
	}
}
