/*
 * Wraps one account's calls to the microblog REST server. Each public method builds a path and
 * query, or form fields, and passes them to get, post or upload; all three end in execute. execute
 * adds the Authorization header, runs the request on a lazily built HttpClient and turns any
 * non-200 answer into an exception. Successful bodies become model objects through
 * Response.asObject or typed lists through list. The token is instance state set by setAccessToken
 * (from the dialog), getAccessToken, setToken or fillChannelToken. If none has run, authorized
 * calls go out with no Authorization header.
 */
package com.rennozo.channel.weibo;

import android.app.Activity;
import android.content.Context;

import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Client of the microblog REST API for one account. The server's base URL is the system property
 * "rennozo.api.url" (default "http://localhost:8090/"). Calls send the account's access token; an
 * answer of 401 throws OAuthException, any other error answer a WeiboException whose message is
 * "error_code:error", and a call that never reached the server a WeiboException with status -1.
 */
public class Weibo {

	private static final String TAG = "RennoZo." + Weibo.class.getSimpleName();

	public static final String API_URL_PROPERTY = "rennozo.api.url";
	private static final String DEFAULT_API_URL = "http://localhost:8090/";

	/**
	 * Shared parser for list bodies, error documents and destroyComment's body.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Type tokens keep the element type at runtime, so list() can build an ArrayList of Status,
	 * User and so on rather than a list of generic maps.
	 */
	private static final TypeReference<ArrayList<Status>> STATUS_LIST = new TypeReference<ArrayList<Status>>() {
	};
	private static final TypeReference<ArrayList<Comment>> COMMENT_LIST = new TypeReference<ArrayList<Comment>>() {
	};
	private static final TypeReference<ArrayList<DirectMessage>> MESSAGE_LIST = new TypeReference<ArrayList<DirectMessage>>() {
	};
	private static final TypeReference<ArrayList<User>> USER_LIST = new TypeReference<ArrayList<User>>() {
	};
	private static final TypeReference<ArrayList<Count>> COUNT_LIST = new TypeReference<ArrayList<Count>>() {
	};
	private static final TypeReference<ArrayList<TrendHot>> TREND_LIST = new TypeReference<ArrayList<TrendHot>>() {
	};

	/**
	 * Stays null until one of the token setters runs; execute adds the header only when it is
	 * non-null.
	 */
	private String accessToken = null;
	/**
	 * Built on first use by getClient and reused for every later request from this instance.
	 */
	private HttpClient client = null;

	public Weibo() {
	}

	public static String getBaseUrl() {
		String url = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The sign-in page sends the browser here with the token; the dialog catches it.
	 */
	public String getRedirectUrl() {
		return getBaseUrl() + "oauth2/default.html";
	}

	// ---------------- sign-in ----------------

	/**
	 * Opens the sign-in page in a dialog. The listener gets the token when the page redirects.
	 */
	public void authorize(Activity activity, WeiboDialogListener listener) {
		// response_type=token asks the server to put the token itself in the redirect. The
		// redirect URL is encoded with encode() so that its colon and slashes travel as a single
		// query value.
		String url = getBaseUrl() + "oauth2/authorize?display=mobile&response_type=token&redirect_uri="
				+ encode(getRedirectUrl());
		new WeiboDialog(this, activity, url, listener).show();
	}

	/**
	 * Package-private, so code in this package such as the dialog can hand over a token without a
	 * network call.
	 */
	void setAccessToken(String token) {
		this.accessToken = token;
	}

	/**
	 * Uses the channel's stored token for the calls that follow.
	 */
	public void setToken(Context context, Channel channel) {
		// Copies the stored token only; unlike fillChannelToken, no sign-in request is made.
		this.accessToken = channel.accessToken;
	}

	/**
	 * Signs in with the channel's account and stored password (a channel added by account and
	 * password has no token of its own) and keeps the new token on the channel. Without a
	 * password, or when the sign-in fails, the channel keeps no token and the next call is
	 * refused.
	 */
	public void fillChannelToken(Context context, Channel channel) {
		// Starting from the stored token means that an early return or a failed sign-in leaves
		// this client using whatever token the channel already had.
		this.accessToken = channel.accessToken;
		if (channel.password == null || channel.account == null) {
			return;
		}
		try {
			// The stored password is decrypted with CommonUtils.decryptAes, given the account as
			// its first argument, before it is sent in the form.
			AccessTokenResult token = getAccessToken(channel.account,
					CommonUtils.decryptAes(channel.account, channel.password));
			channel.accessToken = token.access_token;
			// expires_in is multiplied by 900 rather than 1000, so the expiry is set at 90% of the
			// lifetime. For example, expires_in 3600 gives now + 3,240,000 ms, which is 54
			// minutes.
			channel.expireTime = System.currentTimeMillis() + token.expires_in * 900L;
			// The channel is saved only after a successful sign-in. A failure is logged and not
			// rethrown, so the caller carries on.
			ChannelManager.saveChannel(context, channel);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "fillChannelToken account=" + channel.account, e);
			}
		}
	}

	/**
	 * Password sign-in. A wrong account or password throws WeiboException with the server's error
	 * code; on success this client uses the new token.
	 */
	public AccessTokenResult getAccessToken(String account, String password) throws WeiboException {
		// The request is sent with authorized=false, so it carries no Authorization header even if
		// this client already holds a token.
		HttpPost post = new HttpPost(getBaseUrl() + "oauth2/access_token");
		post.setEntity(form("grant_type", "password", "username", account, "password", password));
		try {
			AccessTokenResult token = execute(post, false).asObject(AccessTokenResult.class);
			this.accessToken = token.access_token;
			return token;
		} catch (OAuthException e) {
			throw new WeiboException(e.getMessage(), e, e.getStatusCode());
		}
	}

	// ---------------- users ----------------

	public User verifyCredentials() throws WeiboException, OAuthException {
		return get("account/verify_credentials.json").asObject(User.class);
	}

	public User showUserById(String userId) throws WeiboException, OAuthException {
		return get("users/show.json?user_id=" + encode(userId)).asObject(User.class);
	}

	public User showUserByName(String screenName) throws WeiboException, OAuthException,
			UnsupportedEncodingException {
		// Uses URLEncoder directly rather than encode(), so a null screenName throws instead of
		// sending an empty value.
		return get("users/show.json?screen_name=" + URLEncoder.encode(screenName, "UTF-8")).asObject(
				User.class);
	}

	public User updateProfile(String screenName, String gender, String description)
			throws WeiboException, OAuthException {
		// Any argument passed as null is dropped by form() and never reaches the server.
		return post("account/update_profile.json", "name", screenName, "gender", gender,
				"description", description).asObject(User.class);
	}

	public User updateProfileImage(File image) throws WeiboException {
		try {
			// Uploads rewrap OAuthException the same way, so only WeiboException leaves this
			// method.
			return upload("account/update_profile_image.json", "image", image).asObject(User.class);
		} catch (OAuthException e) {
			throw new WeiboException(e.getMessage(), e, e.getStatusCode());
		}
	}

	/**
	 * Users whose screen name holds q, one page (from 1) at a time.
	 */
	public ArrayList<User> getSearchUsers(String q, int page) throws WeiboException,
			OAuthException, UnsupportedEncodingException {
		return list(get("users/search.json?q=" + URLEncoder.encode(q, "UTF-8") + "&page=" + page),
				USER_LIST);
	}

	// ---------------- timelines ----------------

	public ArrayList<Status> getFriendsTimeline(Paging paging) throws WeiboException,
			OAuthException {
		return list(get("statuses/friends_timeline.json?" + paging(paging)), STATUS_LIST);
	}

	public ArrayList<Status> getUserTimeline(String userId, Paging paging) throws WeiboException,
			OAuthException {
		// With null paging, or paging with every field -1, the query ends in a bare "&", e.g.
		// "user_id=42&", which still forms a valid query string.
		return list(get("statuses/user_timeline.json?user_id=" + encode(userId) + "&" + paging(paging)),
				STATUS_LIST);
	}

	public ArrayList<Status> getMentions(Paging paging) throws WeiboException, OAuthException {
		return list(get("statuses/mentions.json?" + paging(paging)), STATUS_LIST);
	}

	public ArrayList<Status> getFavorites(Paging paging) throws WeiboException, OAuthException {
		return list(get("favorites.json?" + paging(paging)), STATUS_LIST);
	}

	// ---------------- statuses ----------------

	public Status updateStatus(String status) throws WeiboException, OAuthException {
		return post("statuses/update.json", "status", status).asObject(Status.class);
	}

	public Status uploadStatus(String status, File file) throws WeiboException {
		try {
			return upload("statuses/upload.json", "pic", file, "status", status).asObject(Status.class);
		} catch (OAuthException e) {
			throw new WeiboException(e.getMessage(), e, e.getStatusCode());
		}
	}

	public Status destroyStatus(long statusId) throws WeiboException, OAuthException {
		// The id goes into the path rather than the form, so this post sends an empty form body.
		return post("statuses/destroy/" + statusId + ".json").asObject(Status.class);
	}

	public Status repost(String statusId, String status) throws WeiboException, OAuthException {
		return post("statuses/repost.json", "id", statusId, "status", status).asObject(Status.class);
	}

	public Status createFavorite(long statusId) throws WeiboException, OAuthException {
		return post("favorites/create.json", "id", String.valueOf(statusId)).asObject(Status.class);
	}

	public Status destroyFavorite(long statusId) throws WeiboException, OAuthException {
		return post("favorites/destroy/" + statusId + ".json").asObject(Status.class);
	}

	public ArrayList<Count> getCounts(String ids) throws WeiboException, OAuthException {
		return list(get("statuses/counts.json?ids=" + encode(ids)), COUNT_LIST);
	}

	// ---------------- comments ----------------

	/**
	 * Comments on status id; with a cid the comment answers that comment.
	 */
	public Comment updateComment(String comment, String id, String cid) throws WeiboException,
			OAuthException {
		// A null cid is dropped from the form, which makes this a plain comment on status id.
		return post("statuses/comment.json", "comment", comment, "id", id, "cid", cid).asObject(
				Comment.class);
	}

	public ArrayList<Comment> getComments(String id, Paging paging) throws WeiboException,
			OAuthException {
		return list(get("statuses/comments.json?id=" + encode(id) + "&" + paging(paging)), COMMENT_LIST);
	}

	public ArrayList<Comment> getCommentsToMe(Paging paging) throws WeiboException, OAuthException {
		return list(get("statuses/comments_to_me.json?" + paging(paging)), COMMENT_LIST);
	}

	/**
	 * A body that is not a comment throws the parser's IOException.
	 */
	public Comment destroyComment(long commentId) throws WeiboException, OAuthException, IOException {
		return mapper.readValue(post("statuses/comment_destroy/" + commentId + ".json").asString(),
				Comment.class);
	}

	/**
	 * Answers comment cid on status sid.
	 */
	public Comment reply(String sid, String cid, String comment) throws WeiboException,
			OAuthException {
		return post("statuses/reply.json", "id", sid, "cid", cid, "comment", comment).asObject(
				Comment.class);
	}

	// ---------------- direct messages ----------------

	public ArrayList<DirectMessage> getDirectMessages(Paging paging) throws WeiboException,
			OAuthException {
		return list(get("direct_messages.json?" + paging(paging)), MESSAGE_LIST);
	}

	public ArrayList<DirectMessage> getSentDirectMessages(Paging paging) throws WeiboException,
			OAuthException {
		return list(get("direct_messages/sent.json?" + paging(paging)), MESSAGE_LIST);
	}

	public DirectMessage sendDirectMessage(String userId, String text) throws WeiboException,
			OAuthException {
		return post("direct_messages/new.json", "user_id", userId, "text", text).asObject(
				DirectMessage.class);
	}

	public DirectMessage destroyDirectMessage(String id) throws WeiboException, OAuthException {
		// The id is URL-encoded because it forms a path segment.
		return post("direct_messages/destroy/" + encode(id) + ".json").asObject(DirectMessage.class);
	}

	/**
	 * ids separated by commas; returns the messages deleted.
	 */
	public ArrayList<DirectMessage> destroyDirectMessages(String ids) throws WeiboException,
			OAuthException {
		// All ids travel as one form field; the form entity encodes the commas.
		return list(post("direct_messages/destroy_batch.json", "ids", ids), MESSAGE_LIST);
	}

	// ---------------- friendships ----------------

	public IDs getFriendsIDs(String userId) throws WeiboException, OAuthException {
		return get("friends/ids.json?user_id=" + encode(userId)).asObject(IDs.class);
	}

	/**
	 * The users userId follows, count of them from cursor page on (-1 is the start).
	 */
	public FollowingsList getFriendsStatuses(String userId, int page, int count)
			throws WeiboException, OAuthException {
		// The page argument is sent as the cursor parameter.
		return get("statuses/friends.json?user_id=" + encode(userId) + "&cursor=" + page + "&count="
				+ count).asObject(FollowingsList.class);
	}

	/**
	 * The users userId follows, from cursor on; next_cursor 0 ends the list.
	 */
	public FollowingsList getFriendsStatuses(String userId, int cursor) throws WeiboException,
			OAuthException {
		return get("statuses/friends.json?user_id=" + encode(userId) + "&cursor=" + cursor)
				.asObject(FollowingsList.class);
	}

	public FollowingsList getFollowersStatuses(String userId, int cursor) throws WeiboException,
			OAuthException {
		return get("statuses/followers.json?user_id=" + encode(userId) + "&cursor=" + cursor)
				.asObject(FollowingsList.class);
	}

	public User createFriendship(String userId) throws WeiboException, OAuthException {
		return post("friendships/create.json", "user_id", userId).asObject(User.class);
	}

	public User destroyFriendship(String userId) throws WeiboException, OAuthException {
		return post("friendships/destroy.json", "user_id", userId).asObject(User.class);
	}

	public Friendships showFriendships(String targetId) throws WeiboException, OAuthException {
		return get("friendships/show.json?target_id=" + encode(targetId)).asObject(Friendships.class);
	}

	public Friendships showFriendshipsByName(String screenName) throws WeiboException,
			OAuthException {
		return get("friendships/show.json?target_screen_name=" + encode(screenName)).asObject(
				Friendships.class);
	}

	// ---------------- trends and links ----------------

	public ArrayList<TrendHot> getTrendsDaily() throws WeiboException, OAuthException {
		return list(get("trends/daily.json"), TREND_LIST);
	}

	/**
	 * Returns the short form of a long URL.
	 */
	public String constructUrlShort(String url) throws WeiboException, OAuthException {
		Response res = get("short_url/shorten.json?url_long=" + encode(url));
		try {
			// Walks urls[0].url_short in the body. If the body is not JSON, or it lacks the urls
			// array or its first element, a null is dereferenced. The resulting
			// NullPointerException is turned into a WeiboException that carries the raw body.
			return res.asJsonNode().get("urls").get(0).get("url_short").getTextValue();
		} catch (NullPointerException e) {
			throw new WeiboException("no short url:" + res.asString(), e, res.getStatusCode());
		}
	}

	// ---------------- HTTP ----------------

	private synchronized HttpClient getClient() {
		// synchronized makes concurrent first calls build a single client.
		if (client == null) {
			HttpParams params = new BasicHttpParams();
			// Connecting may take up to 10 s, and each wait for data during a read up to 30 s,
			// before an IOException reaches execute.
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", new MySSLSocketFactory(), 443));
			// The thread-safe connection manager lets this one client serve requests from several
			// threads at once.
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return client;
	}

	private Response get(String pathAndQuery) throws WeiboException, OAuthException {
		// The base URL is re-read here for each request.
		return execute(new HttpGet(getBaseUrl() + pathAndQuery), true);
	}

	/**
	 * nameValues: name, value, name, value...; a null value is left out.
	 */
	private Response post(String path, String... nameValues) throws WeiboException, OAuthException {
		HttpPost post = new HttpPost(getBaseUrl() + path);
		post.setEntity(form(nameValues));
		return execute(post, true);
	}

	/**
	 * A multipart/form-data post of the file under fileField, with the text fields nameValues.
	 */
	private Response upload(String path, String fileField, File file, String... nameValues)
			throws WeiboException, OAuthException {
		// The boundary comes from the current time and is written into both the body and the
		// Content-Type header below.
		String boundary = "----rennozo" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Pairs are read two at a time. An unpaired trailing name is ignored, as is any pair
			// whose value is null. Text parts are written before the file part.
			for (int i = 0; i + 1 < nameValues.length; i += 2) {
				if (nameValues[i + 1] != null) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ nameValues[i] + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
							.getBytes("UTF-8"));
					body.write(nameValues[i + 1].getBytes("UTF-8"));
					body.write("\r\n".getBytes("UTF-8"));
				}
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
					+ "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is copied into memory before sending. The stream is closed in finally
			// even when a read fails.
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// The leading CRLF ends the file bytes, and the boundary followed by "--" closes the
			// multipart body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// Any failure while building the body, such as an unreadable file, becomes a
			// WeiboException before any request is sent.
			throw new WeiboException(e);
		}
		HttpPost post = new HttpPost(getBaseUrl() + path);
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		// This header must carry the same boundary string that separates the parts in the body.
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		post.setEntity(entity);
		return execute(post, true);
	}

	private Response execute(HttpUriRequest request, boolean authorized) throws WeiboException,
			OAuthException {
		// Only getAccessToken passes authorized=false; every other request carries the token when
		// one is set.
		if (authorized && accessToken != null) {
			request.setHeader("Authorization", "OAuth2 " + accessToken);
		}
		if (Log.D()) {
			Log.d(TAG, request.getMethod() + " " + request.getURI());
		}
		int status;
		String body;
		try {
			HttpResponse response = getClient().execute(request);
			status = response.getStatusLine().getStatusCode();
			// A response without an entity yields "", so the body is never null from here on.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			// never reached the server: status code stays -1
			throw new WeiboException(e);
		}
		// Only exactly 200 counts as success; 201, 204 and all other codes take the error path.
		if (status == 200) {
			return new Response(status, body);
		}
		ErrorResult error = null;
		try {
			// The body is tried as an error document; if parsing fails, error stays null and the
			// raw body is used.
			error = mapper.readValue(body, ErrorResult.class);
		} catch (IOException e) {
			// not an error document
		}
		// The server's error_code wins unless it is absent or 0, in which case the HTTP status is
		// used. For example, status 403 with {"error_code":123,"error":"denied"} gives
		// "123:denied", while status 502 with a non-JSON page gives "502:" followed by that page.
		int code = (error != null && error.error_code != 0) ? error.error_code : status;
		String message = code + ":" + (error != null && error.error != null ? error.error : body);
		// The 401 check looks at the HTTP status, not the parsed code, so an OAuthException may
		// carry the server's own error_code.
		if (status == 401) {
			throw new OAuthException(message, code);
		}
		throw new WeiboException(message, code);
	}

	private static UrlEncodedFormEntity form(String... nameValues) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Applies the same pairing rule as upload: an odd trailing name and any null value are
		// dropped.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null) {
				pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
			}
		}
		try {
			return new UrlEncodedFormEntity(pairs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected to occur.
			throw new IllegalStateException(e);
		}
	}

	private static <T> ArrayList<T> list(Response res, TypeReference<ArrayList<T>> type)
			throws WeiboException {
		try {
			// Parsing failures include the raw body in the message so the server's answer can be
			// seen.
			return mapper.readValue(res.asString(), type);
		} catch (IOException e) {
			throw new WeiboException(e.getMessage() + ":" + res.asString(), e, res.getStatusCode());
		}
	}

	private static String paging(Paging paging) {
		// Each set field is appended with a leading "&", and the first character is cut at the
		// end. A field of -1 counts as unset. For example, page 2 and count 20 with the others -1
		// give "page=2&count=20"; null paging gives "".
		StringBuilder query = new StringBuilder();
		if (paging != null) {
			if (paging.page != -1) {
				query.append("&page=").append(paging.page);
			}
			if (paging.count != -1) {
				query.append("&count=").append(paging.count);
			}
			if (paging.sinceId != -1) {
				query.append("&since_id=").append(paging.sinceId);
			}
			if (paging.maxId != -1) {
				query.append("&max_id=").append(paging.maxId);
			}
		}
		return query.length() == 0 ? "" : query.substring(1);
	}

	static String encode(String value) {
		try {
			// A null value becomes "", so the parameter is sent with an empty value, e.g.
			// "user_id=". URLEncoder writes spaces as "+".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
