/*
 * Tests the in-app page viewer WebViewLocal against a small HTTP server on loopback that serves
 * one HTML page at /cats. The page is opened from a tapped status link, from the cache filled by a
 * preload, while the server is unreachable, and as a cached song page redirected to a player
 * address. setUp starts a fresh server on a free port for each test and tearDown stops it. Some
 * tests stop it early, to prove a page came from the cache or to force the browser fallback. The
 * viewer reads its address from the extra_url intent extra.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.data.WebviewFile;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.WeiboMessages;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewLocalTest {

	/**
	 * The page holds a script, a style rule and a relative link, so the tests can check that the
	 * shown copy drops script output and styling, keeps the body text and makes the link absolute.
	 */
	private static final String PAGE = "<html><head><title>Cats</title><style>p{color:red}</style>"
			+ "<script>document.write('tracker')</script></head><body><p>猫 sleep all day</p>"
			+ "<a href=\"more\">more</a></body></html>";

	private Channel alice;
	private HttpServer site;
	private String page;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStub();
		AppStatusUtil.hasNetwork = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		// the test's own small site on loopback
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request under /cats gets the same UTF-8 page, and the length given to
		// sendResponseHeaders is the byte count, which differs from the character count because
		// the Chinese character takes several bytes.
		site.createContext("/cats", ex -> {
			byte[] out = PAGE.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		site.start();
		page = "http://127.0.0.1:" + site.getAddress().getPort() + "/cats";
	}

	@After
	public void tearDown() {
		site.stop(0);
	}

	/**
	 * setup takes the activity through create, start and resume, so onCreate has read the intent
	 * before the caller inspects it.
	 */
	private static WebViewLocal open(Intent i) {
		return Robolectric.buildActivity(WebViewLocal.class, i).setup().get();
	}

	/**
	 * Opens the viewer directly at url, as a tapped link's intent would.
	 */
	private static WebViewLocal open(String url) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewLocal.class);
		i.putExtra("extra_url", url);
		return open(i);
	}

	@Test
	public void aTappedLinkShowsItsPageInsideAndTheOriginalGoesToTheBrowser() {
		// the link in a status row, tapped
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		TextView row = new TextView(list);
		// bindLinkedText turns the address in the status text into a clickable span; clicking the
		// first span starts an activity, and that intent is reused rather than built by hand.
		MessageUtil.bindLinkedText(list, alice, "look " + page, TestSupport.BOB_UID, row, null, null);
		Spanned text = (Spanned) row.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(row);
		Intent tapped = shadowOf(list).getNextStartedActivity();
		assertEquals(page, tapped.getStringExtra("extra_url"));

		// not cached: the load task fetches it through the transcoder stand-in
		WebViewLocal w = open(tapped);
		// The page loads in a background task, so the test waits until the WebView exists before
		// reading what it was given.
		TestSupport.waitFor(() -> w.webView != null);
		ShadowWebView web = shadowOf(w.webView);
		// The page is shown through loadDataWithBaseURL, so the recorded data is the processed
		// HTML rather than the raw response.
		String shown = web.getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.contains("猫 sleep all day"));
		assertFalse(shown, shown.contains("tracker") || shown.contains("color:red"));
		// Robolectric's WebView loads nothing by itself, so the started and finished callbacks are
		// fired by hand; after them the WebView must be the first child of layout_web.
		web.getWebViewClient().onPageStarted(w.webView, page, null);
		web.getWebViewClient().onPageFinished(w.webView, page);
		assertSame(w.webView, ((ViewGroup) w.findViewById(R.id.layout_web)).getChildAt(0));

		// a link in the page goes to the browser at the site's own address
		String more = page.replace("cats", "more");
		assertTrue(shown, shown.contains(more));
		// Overriding this load starts an activity whose data is the link's address, instead of
		// loading it in the viewer.
		web.getWebViewClient().shouldOverrideUrlLoading(w.webView, more);
		assertEquals(more, shadowOf(w).getNextStartedActivity().getDataString());
		// so does the original page
		Button original = (Button) w.findViewById(R.id.title_bar_right_button);
		assertEquals("原网页", original.getText().toString());
		original.performClick();
		Intent browser = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(page, browser.getDataString());
		assertTrue(w.isFinishing());
	}

	@Test
	public void aLinkPreloadedByThePagerShowsFromTheCache() {
		// the preload the pager's fetch (WeiboTask) runs for each status; the site is gone after it
		UMessage status = new UMessage();
		status.body = "look " + page;
		// A positive result means the page was fetched and cached; the server is stopped right
		// after, so the viewer can only show it from the cache.
		assertTrue(WeiboMessages.preloadOriginalHtml(RuntimeEnvironment.getApplication(), status, alice) > 0);
		site.stop(0);

		WebViewLocal w = open(page);
		assertTrue(shadowOf(w.webView).getLastLoadDataWithBaseURL().data.contains("猫 sleep all day"));
	}

	@Test
	public void aPageThatCannotBeReachedGoesToTheBrowser() {
		// With the server down the fetch fails, and the viewer passes the address to ACTION_VIEW
		// and finishes; the wait covers the background load.
		site.stop(0);
		WebViewLocal w = open(page);
		TestSupport.waitFor(() -> w.isFinishing());
		Intent browser = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(page, browser.getDataString());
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
		// The file is written under htmlDirPath and registered with putHtml, so the viewer finds
		// it without any fetch.
		try (FileWriter out = new FileWriter(ImageUtils.htmlDirPath + file.fileName)) {
			// The first and third onclick arguments, 42 and 7, become id and coFlag in the player
			// address asserted below.
			out.write("<html><body><a class=\"hidden1\" onclick=\"play([42,true,7)\">play</a></body></html>");
		}
		CacheStore.getInstance(RuntimeEnvironment.getApplication()).putHtml(url, file, 0);

		WebViewLocal w = open(url);
		assertEquals("http://music.sina.com.cn/yueku/m.php?id=42&FLAG_ADDLIST=0&coFlag=7",
				shadowOf(w.webView).getLastLoadedUrl());
	}
}
