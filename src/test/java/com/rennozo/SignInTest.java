package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rennozo.business.CurrentUserUtil;
import com.rennozo.channel.weibo.WeiboDialog;
import com.rennozo.data.Channel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
	}

	@Test
	public void primaryButtonSignsInStoresAccountFollowsAndOpensMessages() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();

		// the user fills in the stand-in's sign-in page; the web view is handed its redirect
		redirectDialog(signInPage("alice", "alice123"));

		Channel current = CurrentUserUtil.getCurrentUser(login);
		assertEquals("swc_" + TestSupport.ALICE_UID, current._id);
		assertEquals("Alice", current.profile.screen_name);
		assertTrue(current.accessToken.length() > 0);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Messages.class.getName(), next.getComponent().getClassName());

		// ProfileFetchTask follows the app's own account in the background
		String token = current.accessToken;
		TestSupport.waitFor(() -> TestSupport.get(token, "friends/ids.json").get("ids").size() == 1);
		assertEquals(TestSupport.OFFICIAL_UID,
				TestSupport.get(token, "friends/ids.json").get("ids").get(0).asText());
	}

	@Test
	public void refusedSignInShowsTheErrorAndStoresNothing() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();

		redirectDialog(signInPage("alice", "wrong"));

		assertEquals("Auth exception : 21302:wrong account or password", ShadowToast.getTextOfLatestToast());
		assertNull(CurrentUserUtil.getCurrentUser(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Posts the sign-in form of the open dialog's page as a browser would; returns the redirect. */
	private static String signInPage(String account, String password) throws Exception {
		WeiboDialog dialog = (WeiboDialog) ShadowDialog.getLatestDialog();
		String redirect = Uri.parse(dialog.getUrl()).getQueryParameter("redirect_uri");
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.startStub() + "oauth2/authorize")
				.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&userId="
				+ account + "&passwd=" + password + "&action=login").getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static void redirectDialog(String url) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		TestSupport.waitFor(() -> true);
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
