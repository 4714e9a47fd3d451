package com.rennozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rennozo.business.CurrentUserUtil;
import com.rennozo.channel.weibo.AccessTokenResult;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboDialog;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.stub.ApiStub;
import com.rennozo.stub.TranscoderStub;
import com.rennozo.util.WeiboMessages;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test help around the API stand-in (stubs/server, com.rennozo.stub.ApiStub).
 *
 * <pre>
 * String startStub()                     starts the stand-in once per JVM on a free loopback port and
 *                                        sets the system property rennozo.api.url; returns its base URL.
 *                                        Starts the page transcoder stand-in (TranscoderStub) as well
 *                                        and sets rennozo.h2w.url
 * void resetStub()                       startStub(), then drops all stand-in data but the accounts
 * String token(account, password)        a token of that account (password sign-in on the stand-in)
 * JsonNode get(token, "path?query")      GET on the stand-in's API as that account
 * JsonNode post(token, "path", n, v...)  POST (form fields name, value, ...) as that account, e.g.
 *                                        post(token("bob", "bob123"), "statuses/update.json", "status", "hi")
 * Channel signIn(context, account, pw)   signs in, fetches the own profile and stores the account as
 *                                        Login does (channel "swc_" + uid with its token, member), and
 *                                        makes it the current account
 * String signInPage(account, pw)        fills in the sign-in page of the open sign-in dialog as a
 *                                        browser would; returns the page's redirect
 * void redirectDialog(url)               hands that redirect to the open dialog's web view
 * void clearAppCaches()                  drops the app's static caches and store singletons (channels,
 *                                        members, prefs, databases, API clients) that outlive one
 *                                        Robolectric test; TestRennozoApp runs it as each test starts
 * void waitFor(condition)                idles the main looper until condition holds (10 s at most):
 *                                        lets BackgroundTasks finish and deliver their results
 * Accounts (stubs/server/accounts.json): official/official (uid 1000000001), alice/alice123
 * (1000000002, "Alice"), bob/bob123 (1000000003, "Bob"), carol/carol123 (1000000004, "Carol"),
 * zhangsan/zhangsan123 (1000000005, "张三").
 * </pre>
 */
public class TestSupport {

	public static final String OFFICIAL_UID = "1000000001";
	public static final String ALICE_UID = "1000000002";
	public static final String BOB_UID = "1000000003";

	private static final ObjectMapper mapper = new ObjectMapper();

	public static synchronized String startStub() {
		// Robolectric loads test classes once per sandbox: the property keeps one stand-in per JVM.
		String url = System.getProperty(Weibo.API_URL_PROPERTY);
		if (url == null) {
			try {
				url = ApiStub.start(0).baseUrl();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty(Weibo.API_URL_PROPERTY, url);
		}
		if (System.getProperty(VideoUrlResolver.H2W_URL_PROPERTY) == null) {
			try {
				System.setProperty(VideoUrlResolver.H2W_URL_PROPERTY, TranscoderStub.start(0).baseUrl());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return url;
	}

	public static void resetStub() {
		post(null, "stub/reset");
	}

	public static String token(String account, String password) {
		return post(null, "oauth2/access_token", "grant_type", "password", "username", account,
				"password", password).get("access_token").getTextValue();
	}

	public static JsonNode get(String token, String pathAndQuery) {
		return call("GET", token, pathAndQuery, null);
	}

	public static JsonNode post(String token, String path, String... nameValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(enc(nameValues[i])).append('=')
					.append(enc(nameValues[i + 1]));
		}
		return call("POST", token, path, form.toString());
	}

	public static Channel signIn(Context context, String account, String password) {
		startStub();
		Weibo weibo = new Weibo();
		AccessTokenResult token;
		try {
			token = weibo.getAccessToken(account, password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Profile profile = WeiboMessages.fetchSelfProfile(weibo);
		Channel channel = new Channel(101, profile, profile.user_id, token.access_token,
				System.currentTimeMillis() + token.expires_in * 900L);
		Member member = new Member(1, channel._id, profile.user_id);
		channel.memberId = member._id;
		int error = ChannelManager.addChannel(context, channel);
		if (error != 0) {
			throw new IllegalStateException(context.getString(error));
		}
		MemberCache.updateMemberFromChannel(member, channel);
		MemberCache.addMember(context, member);
		CurrentUserUtil.setCurrentUser(context, channel);
		return channel;
	}

	public static String signInPage(String account, String password) throws Exception {
		WeiboDialog dialog = (WeiboDialog) ShadowDialog.getLatestDialog();
		String redirect = Uri.parse(dialog.getUrl()).getQueryParameter("redirect_uri");
		HttpURLConnection c = (HttpURLConnection) new URL(startStub() + "oauth2/authorize").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("redirect_uri=" + enc(redirect) + "&userId=" + account + "&passwd=" + password
				+ "&action=login").getBytes(StandardCharsets.UTF_8));
		out.close();
		if (c.getResponseCode() != 302) {
			throw new IllegalStateException("sign-in page answered " + c.getResponseCode());
		}
		return c.getHeaderField("Location");
	}

	public static void redirectDialog(String url) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		waitFor(() -> true);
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

	/** Static caches and store singletons that would carry one test's data into the next. */
	private static final String[][] CACHES = {
			{ "com.rennozo.provider.ChannelManager", "channelCache" },
			{ "com.rennozo.provider.MemberCache", "members" },
			{ "com.rennozo.provider.NoticeCache", "notices" },
			{ "com.rennozo.provider.AtGroupManager", "groupCache" },
			{ "com.rennozo.provider.SendgroupCache", "sendgroups" },
			{ "com.rennozo.util.CommonUtils", "configPrefs" },
			{ "com.rennozo.util.CommonUtils", "defaultPrefs" },
			{ "com.rennozo.util.TaskSyncManager", "instance" },
			{ "com.rennozo.business.MessageUtil", "messageStore" },
			{ "com.rennozo.business.MessageUtil", "emotions" },
			{ "com.rennozo.storage.MetadataStore", "instance" },
			{ "com.rennozo.storage.MessageStore", "instance" },
			{ "com.rennozo.storage.CacheStore", "sInstance" },
			{ "com.rennozo.storage.TaskQueueManager", "instance" },
			{ "com.rennozo.storage.EmotionStore", "instance" },
			{ "com.rennozo.storage.EmotionStore", "hotEmotions" },
			{ "com.rennozo.storage.EmotionStore", "allEmotions" } };

	public static void clearAppCaches() {
		for (String[] cache : CACHES) {
			clearStatic(cache[0], cache[1]);
		}
		try {
			((Map<?, ?>) field("com.rennozo.util.WeiboMessages", "weiboCache").get(null)).clear();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private static void clearStatic(String className, String name) {
		try {
			field(className, name).set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the image loader a screen or list holds in that field still runs its workers. */
	public static boolean loaderRunning(Object owner, String name) throws Exception {
		Field loader = owner.getClass().getDeclaredField(name);
		loader.setAccessible(true);
		return field("com.rennozo.util.ResourceLoader", "running").getBoolean(loader.get(owner));
	}

	private static Field field(String className, String name) throws Exception {
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static JsonNode call(String method, String token, String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(startStub() + path).openConnection();
			c.setRequestMethod(method);
			if (token != null) {
				c.setRequestProperty("Authorization", "OAuth2 " + token);
			}
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(form.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			in.close();
			return mapper.readTree(body.toString(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
