package com.rennozo.util;

import android.content.Context;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.User;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;

public class WeiboMessages {

	private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();
	private static final HashMap<String, SoftReference<Weibo>> weiboCache = new HashMap<String, SoftReference<Weibo>>();
	
	/**
	 * Removes the client from the cache while it is in use, so a concurrent caller builds its own
	 * client instead of sharing one. Callers return it through cacheWeibo in their finally block.
	 * Only channels with typeId 101 get a client; any other channel, or null, yields null.
	 */
	private synchronized static Weibo getWeibo(Context context, Channel oauth) {
		Weibo w = null;// 需要token
		if (oauth != null && oauth.typeId == 101) {
			String account = oauth.account;
			SoftReference<Weibo> futureRef = weiboCache.get(account);
			if (futureRef != null) {
				weiboCache.remove(account);
				w = futureRef.get();
				if (w != null) {// 从缓存取出
					// Loads the token into the channel only when it has none, so a token already
					// on the channel is kept.
					if (oauth.accessToken == null) {
						w.fillChannelToken(context, oauth);
					}
					return w;
				} // else 已经被垃圾回收，必须重新创建
			}
			// Reached on a cache miss, or when the SoftReference was cleared by GC.
			w = createWeibo(context, oauth);
			if (oauth.accessToken == null) {
				w.fillChannelToken(context, oauth);
			}
		}
		return w;
	}
	
	/**
	 * A later put for the same account replaces the earlier client.
	 */
	private synchronized static void cacheWeibo(Weibo w, String account) {
		weiboCache.put(account, new SoftReference<Weibo>(w));
	}

	public static Weibo createWeibo(Context context, Channel oauth) {
		final Weibo weibo = new Weibo();
		weibo.setToken(context, oauth);
		return weibo;
	}

	public static Profile fetchSelfProfile(Weibo weibo) {
		if (weibo == null) {
			return null;
		}
		Profile profile = null;
		try {
			// Profile.channelId is set to "swc_" plus the user id, not a channel _id. For id 0 it
			// stays null.
			User whoseUser = weibo.verifyCredentials();
			if (whoseUser != null) {
				Profile user = new Profile();
				copyUserToProfile(user, whoseUser,
						profileCacheKey(whoseUser.id));
				profile = user;
			}
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when auth to weibo", e);
			}
		} catch (OAuthException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when auth to weibo", e);
			}
		}
		return profile;
	}
	
	private static String profileCacheKey(long id) {
		return (id == 0) ? null : "swc_" + id;
	}

	public static Profile loadCurrentProfile(Context context, Channel oauth) {
		Weibo w = null;
		Profile profile = null;
		try {
			w = getWeibo(context, oauth);
			if (w == null) {
				return profile;
			}
			
			User whoseUser = w.verifyCredentials();
			if (whoseUser != null) {
				Profile user = new Profile();
				copyUserToProfile(user, whoseUser, oauth._id);
				profile = user;
			}
		} catch (OAuthException e) {
			oauth.accessToken = null;
			ChannelManager.saveChannel(context, oauth);
			AppStatusUtil.broadcastOAuthError(context, oauth._id);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when auth to weibo", e);
			}
		} finally {
			// The client goes back to the cache even after an error, so it can be reused.
			if (w != null) {
				cacheWeibo(w, oauth.account);
			}
		}
		return profile;
	}

	public static void copyUserToProfile(Profile user, User whoseUser,
			String channelId) {
		user.description = whoseUser.description;
		user.location = whoseUser.location;
		user.name = whoseUser.name;
		user.screen_name = whoseUser.screen_name;
		user.url = whoseUser.url;
		user.profile_image_url = whoseUser.profile_image_url;
		user.utc_offset = whoseUser.utc_offset;
		user.time_zone = whoseUser.time_zone;
		user.gender = whoseUser.convertGender();
		user.favorite_count = whoseUser.favourites_count;
		user.followers_count = whoseUser.followers_count;
		user.following_count = whoseUser.friends_count;
		user.message_count = whoseUser.statuses_count;
		user.verified = whoseUser.verified;
		user.user_id = Long.toString(whoseUser.id);
		user.channelId = channelId;
	}

	/**
	 * Long.parseLong throws NumberFormatException when user_id is null or not numeric.
	 */
	public static void copyProfileToUser(Profile user, User whoseUser) {
		whoseUser.description = user.description;
		whoseUser.location = user.location;
		whoseUser.name = user.name;
		whoseUser.screen_name = user.screen_name;
		whoseUser.url = user.url;
		whoseUser.profile_image_url = user.profile_image_url;
		whoseUser.utc_offset = user.utc_offset;
		whoseUser.time_zone = user.time_zone;
		whoseUser.gender = user.convertGender();
		whoseUser.favourites_count = user.favorite_count;
		whoseUser.followers_count = user.followers_count;
		whoseUser.friends_count = user.following_count;
		whoseUser.statuses_count = user.message_count;
		whoseUser.verified = user.verified;
		whoseUser.id = Long.parseLong(user.user_id);
	}
	
	/**
	 * Matches dates such as "Tue Nov 16 22:17:03 +0800 2010", which parse to 14:17:03 GMT. The
	 * ENGLISH locale is needed to read the day and month names.
	 */
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return dateFormat;
	}

	/**
	 * Returns null for null, empty or unparsable input.
	 */
	public static Date parseDate(String date) {
		Date d = null;
		if (date != null && !"".equals(date)) {
			dateFormat = getDateFormat();
			// SimpleDateFormat is not thread-safe, and this instance is shared by all callers.
			synchronized (dateFormat) {
				try {
					d = dateFormat.parse(date);
				} catch (ParseException pe) {
					Log.e(TAG, "ParseException", pe);
				}
			}
		}
		return d;
	}
	
	public static ArrayList<Status> getFriendsTimeline(Context context, Channel oauth, Paging paging) {
		Weibo w = null;
		ArrayList<Status> msgs = null;
		try {
			w = getWeibo(context, oauth);
			if (w == null) {
				return msgs;
			}
			msgs = w.getFriendsTimeline(paging);
		} catch (OAuthException e) {
			oauth.accessToken = null;
			ChannelManager.saveChannel(context, oauth);
			AppStatusUtil.broadcastOAuthError(context, oauth._id);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when getFriendsTimeline from weibo", e);
			}
		} finally {
			if (w != null) {
				cacheWeibo(w, oauth.account);
			}
		}
		return msgs;
	}

	public static String userCacheKey(String uid) {
		return "susr_" + uid;
	}
	
	public static String weiboCacheKey(String wid) {
		return "sw_" + wid;
	}
	
	/**
	 * For example, channel _id "7" and user "123" give "7_s_123". cacheUser, cacheUserByUid,
	 * hasCachedUser and removeCachedUser all use this same key.
	 */
	public static String statusCacheKey(Channel tc, String userid) {
		return tc._id + "_s_" + userid;
	}

	public static Profile getCachedProfile(Context context, String userid) {
		if(userid == null){
			return null;
		}
		
		final String key = userCacheKey(userid);
		JsonNode node = CacheStore.getInstance(context).getCache(key);
		Profile user = null;
		if (node != null) {
			try {
				user = CommonUtils.fromJsonNode(node,
						Profile.class);
			} catch (IOException e) {
				Log.e(TAG, "error when deserilizing profile", e);
			}
			// Rejects an entry whose user_id differs from the requested one, and one that failed
			// to deserialize.
			if(user != null && userid.equals(user.user_id)){
				return user;
			} else {
				return null;
			}
		}
		return user;
	}
	
	public static boolean hasCachedUser(Context context, Channel oauth, User user) {
		String key = statusCacheKey(oauth, String.valueOf(user.id));
		return CacheStore.getInstance(context).hasFriend(key);
	}
	
	/**
	 * The pattern also matches the empty string. Null input throws.
	 */
	private static boolean isDigits(String text) {
		Pattern p = Pattern.compile("[0-9]*");
		return p.matcher(text).matches();
	}
	
	public static void cacheUserByUid(Context context, Channel oauth, String uid, String remark) {
		if (isDigits(uid)) {
			Profile profile = getCachedProfile(
					context, uid);
			// Looks in the local cache first and only then makes a network call. A fetched profile
			// is also written to the profile cache.
			if (profile == null) {
				profile = fetchProfileById(context, oauth, uid);
			}
			if (profile != null) {
				String key = statusCacheKey(oauth, uid);
				String screen_name = profile.screen_name;
				String pingying = PinyinUtil.convertToPinyin(context, screen_name);
				String headChar = PinyinUtil.convertToInitials(context, screen_name);
				CacheStore.getInstance(context).putFriendCache(key, uid,
						0,
						1, oauth._id,
						screen_name, pingying, headChar, remark);
				AtGroupManager.addMemberToAllGroup(context, new UserWithPinYinHeaderChar(uid, screen_name, pingying, headChar));
			}
		}
	}
	
	public static void removeCachedUser(Context context, Channel oauth, String uid) {
		String key = statusCacheKey(oauth, uid);
		// The friend entry is removed first. Groups are keyed by screen name, so the profile is
		// still looked up afterwards, from the network if needed.
		CacheStore.getInstance(context).removeFriend(key);
		Profile profile = getCachedProfile(
				context, uid);
		if (profile == null) {
			profile = fetchProfileById(context, oauth, uid);
		}
		if (profile != null) {
			AtGroupManager.removeMemberFromAll(context, profile.screen_name);
		}
	}
	
	/**
	 * Writes three places: the profile cache, the per-channel friend cache and every @ group.
	 */
	public static void cacheUser(Context context, Channel oauth, User user, String remark) {
		Profile profile = new Profile();
		copyUserToProfile(profile, user, oauth._id);
		cacheProfile(context, profile);
		
		String uid = String.valueOf(user.id);
		String key = statusCacheKey(oauth, uid);
		String screen_name = user.screen_name;
		String pingying = PinyinUtil.convertToPinyin(context, screen_name);
		String headChar = PinyinUtil.convertToInitials(context, screen_name);
		CacheStore.getInstance(context).putFriendCache(key, user.id,
				0,
				1, oauth._id, screen_name,
				pingying, headChar, remark);
		AtGroupManager.addMemberToAllGroup(context, new UserWithPinYinHeaderChar(uid, screen_name, pingying, headChar));
	}
	
	private static void cacheUsers(Context context, Channel oauth, ArrayList<User> users, String remark) {
		if (users != null) {
			for (User user : users) {
				cacheUser(context, oauth, user, remark);
			}
		}
	}

	public static void cacheProfile(Context context, Profile profile) {
		final String key = userCacheKey(profile.user_id);
		CacheStore.getInstance(context).putCache(key, profile, 0);
	}

	public static Profile fetchProfileById(Context context, Channel oauth, String userid) {
		if (userid == null) {
			return null;
		}
		Profile user = null;
		Weibo w = null;
		try {
			w = getWeibo(context, oauth);
			if (w == null) {
				return user;
			}
			User whoseUser = w.showUserById(userid);
			// The request is a plain string compare, so "0123" is rejected even when the server
			// returns user 123.
			if (whoseUser != null && Long.toString(whoseUser.id).equals(userid)) {
				user = new Profile();
				copyUserToProfile(user, whoseUser, oauth._id);
				cacheProfile(context, user);
			}
		} catch (OAuthException e) {
			oauth.accessToken = null;
			ChannelManager.saveChannel(context, oauth);
			AppStatusUtil.broadcastOAuthError(context, oauth._id);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when showUser from weibo", e);
			}
		} finally {
			if (w != null) {
				cacheWeibo(w, oauth.account);
			}
		}
		return user;
	}

	public static Profile fetchProfileByName(Context context, Channel oauth, String screenName) {
		if (screenName == null) {
			return null;
		}
		Profile user = null;
		Weibo w = null;
		try {
			w = getWeibo(context, oauth);
			if (w == null) {
				return user;
			}
			User whoseUser = w.showUserByName(screenName);
			// Only an exact, case-sensitive screen-name match is accepted.
			if (whoseUser != null && whoseUser.screen_name.equals(screenName)) {
				user = new Profile();
				copyUserToProfile(user, whoseUser, oauth._id);
				cacheProfile(context, user);
			}
		} catch (OAuthException e) {
			oauth.accessToken = null;
			ChannelManager.saveChannel(context, oauth);
			AppStatusUtil.broadcastOAuthError(context, oauth._id);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when showUser from weibo", e);
			}
		} catch (UnsupportedEncodingException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when showUser from weibo", e);
			}
		} finally {
			if (w != null) {
				cacheWeibo(w, oauth.account);
			}
		}
		return user;
	}

}
