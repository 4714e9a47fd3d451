/*
 * Bridges the Weibo service client to the app's local message, profile and friend stores. Most
 * network methods take a Weibo client from a per-account soft-reference pool with getWeibo and
 * hand it back with cacheWeibo in a finally block. Where an OAuthException is caught, the
 * channel's token is cleared and saved and an OAuth error is broadcast; other failures become a
 * null, false or exception-object result. Fetched statuses, direct messages and comments become
 * UMessage records keyed by weiboCacheKey, are merged with stored copies and saved to inbox or
 * archive. loadTimeline drives this per Timeline and widens its id and time bounds.
 */
package com.rennozo.util;

import android.content.Context;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.Count;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.FollowingsList;
import com.rennozo.channel.weibo.Friendships;
import com.rennozo.channel.weibo.IDs;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.channel.weibo.User;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.data.WebviewFile;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import java.io.File;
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

	/**
	 * Log tag shared by every log call here except one line in destroyFavorite, which logs under
	 * its own tag.
	 */
	private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();
	/**
	 * Pool of Weibo clients keyed by channel account. The values are soft references, so the
	 * garbage collector can reclaim idle clients under memory pressure. getWeibo removes an entry
	 * while its client is in use and cacheWeibo puts it back. The map is only touched inside the
	 * two synchronized static methods, which share the class lock.
	 */
	private static final HashMap<String, SoftReference<Weibo>> weiboCache = new HashMap<String, SoftReference<Weibo>>();
	
	/**
	 * Returns a Weibo client for the channel, or null when the channel is null or its typeId is
	 * not 101. A pooled client is taken out of the map, so a second caller for the same account
	 * cannot receive the same instance, and its token is reloaded from the channel. Otherwise a
	 * new client is built. When the channel has no access token, fillChannelToken is called on the
	 * client. Callers must return the client with cacheWeibo, or the next call builds a fresh one.
	 */
	private synchronized static Weibo getWeibo(Context context, Channel oauth) {
		Weibo w = null;// 需要token
		if (oauth != null && oauth.typeId == 101) {
			String account = oauth.account;
			SoftReference<Weibo> futureRef = weiboCache.get(account);
			if (futureRef != null) {
				// Removing before dereferencing drops a cleared reference too, and keeps a live
				// client out of the pool until cacheWeibo returns it.
				weiboCache.remove(account);
				w = futureRef.get();
				if (w != null) {// 从缓存取出
					// Sends the channel's current token; a channel without one signs in again.
					w.setToken(context, oauth);
					if (oauth.accessToken == null) {
						w.fillChannelToken(context, oauth);
					}
					return w;
				} // else 已经被垃圾回收，必须重新创建
			}
			// Reached when there was no entry or its referent had been collected. The new client
			// is not pooled here; only the caller's finally block puts it into the map.
			w = createWeibo(context, oauth);
			if (oauth.accessToken == null) {
				w.fillChannelToken(context, oauth);
			}
		}
		return w;
	}
	
	/**
	 * Puts the client back under the account key, overwriting whatever entry is there. It shares
	 * the class lock with getWeibo, so the map is never read and written at the same time.
	 */
	private synchronized static void cacheWeibo(Weibo w, String account) {
		weiboCache.put(account, new SoftReference<Weibo>(w));
	}

	/**
	 * Builds a fresh client and loads the channel's token into it. Unlike getWeibo, it neither
	 * checks typeId nor reads, fills or refreshes the pool or the channel token.
	 */
	public static Weibo createWeibo(Context context, Channel oauth) {
		final Weibo weibo = new Weibo();
		weibo.setToken(context, oauth);
		return weibo;
	}

	/**
	 * Reads the authenticated user from an already built client and wraps it in a Profile whose
	 * channelId is profileCacheKey of the user id. Returns null for a null client or an empty
	 * answer. It also returns null on WeiboException or OAuthException, which are only logged; no
	 * channel is touched because none is passed in.
	 */
	public static Profile fetchSelfProfile(Weibo weibo) {
		if (weibo == null) {
			return null;
		}
		Profile profile = null;
		try {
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
	
	/**
	 * Maps a user id to a key, e.g. 42 becomes "swc_42". Id 0 yields null, so fetchSelfProfile
	 * then stores a null channelId.
	 */
	private static String profileCacheKey(long id) {
		return (id == 0) ? null : "swc_" + id;
	}

	/**
	 * Fetches the signed-in user of the channel with a pooled client and returns it as a Profile
	 * tagged with the channel's _id, not with profileCacheKey as fetchSelfProfile does. Returns
	 * null when there is no client, no user or a handled failure. The finally block returns the
	 * client to the pool even after the early return.
	 */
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
			// Clearing the token before saving makes the next getWeibo call for this channel run
			// fillChannelToken again.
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
			if (w != null) {
				cacheWeibo(w, oauth.account);
			}
		}
		return profile;
	}

	/**
	 * Copies the service user into a Profile. favourites_count, friends_count and statuses_count
	 * become favorite_count, following_count and message_count. Gender goes through
	 * User.convertGender, and the numeric id is stored as its decimal string, e.g. 42 as "42".
	 * channelId comes from the argument, not from the user.
	 */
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
	 * Reverse of copyUserToProfile, writing into the User. user_id must hold a decimal long,
	 * because Long.parseLong throws NumberFormatException on anything else, null included.
	 * channelId has no User counterpart and is not copied.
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
	 * Shared parser for service timestamps, created lazily by getDateFormat. SimpleDateFormat
	 * keeps mutable parse state, so every use must synchronize on the instance as parseDate does.
	 */
	private static SimpleDateFormat dateFormat = null;
	/**
	 * Creates the format once under the class lock. Locale.ENGLISH keeps the English weekday and
	 * month names in the pattern parseable whatever the device language is.
	 */
	private synchronized static SimpleDateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return dateFormat;
	}

	/**
	 * Parses a service timestamp into a Date. Null or empty input returns null without touching
	 * the format. Unparseable text is logged and also returns null, and the converters then leave
	 * messageTime unset.
	 */
	public static Date parseDate(String date) {
		Date d = null;
		if (date != null && !"".equals(date)) {
			SimpleDateFormat format = getDateFormat();
			synchronized (format) {
				try {
					d = format.parse(date);
				} catch (ParseException pe) {
					Log.e(TAG, "ParseException", pe);
				}
			}
		}
		return d;
	}
	
	/**
	 * Fetches one page of the home timeline; loadTimeline uses it for fetchType 1. Returns null
	 * both when no client exists and on any handled failure, so callers cannot tell these apart.
	 */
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
				// Runs on every exit path, including the early return where w is null, so a
				// working client is reused by the next call for this account.
				cacheWeibo(w, oauth.account);
			}
		}
		return msgs;
	}

	/**
	 * Key for a cached Profile, e.g. uid "42" gives "susr_42". It also serves as the sender and
	 * recipient value on messages built here.
	 */
	public static String userCacheKey(String uid) {
		return "susr_" + uid;
	}
	
	/**
	 * Key and _id for messages converted from statuses, direct messages and comments, e.g. status
	 * id 7 gives "sw_7".
	 */
	public static String weiboCacheKey(String wid) {
		return "sw_" + wid;
	}
	
	/**
	 * Per-channel friend and member key, e.g. channel _id "c1" and uid "42" give "c1_s_42". The
	 * same user is therefore tracked separately under each channel.
	 */
	public static String friendCacheKey(Channel tc, String userid) {
		return tc._id + "_s_" + userid;
	}

	/**
	 * Reads and deserializes the profile cached under userCacheKey(userid). Returns null for a
	 * null id, a cache miss, a deserialization failure, or a stored profile whose user_id is not
	 * the requested one, so a mismatched entry is never handed out.
	 */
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
			if(user != null && userid.equals(user.user_id)){
				return user;
			} else {
				return null;
			}
		}
		return user;
	}
	
	/**
	 * True when the channel's friend cache holds this user under friendCacheKey. user must not be
	 * null, because its id is read directly.
	 */
	public static boolean hasCachedUser(Context context, Channel oauth, User user) {
		String key = friendCacheKey(oauth, String.valueOf(user.id));
		return CacheStore.getInstance(context).hasFriend(key);
	}
	
	/**
	 * The pattern allows zero digits, so the empty string also counts as digits. The pattern is
	 * compiled anew on every call.
	 */
	private static boolean isDigits(String text) {
		Pattern p = Pattern.compile("[0-9]*");
		return p.matcher(text).matches();
	}
	
	/**
	 * Adds a friend entry and @-group membership for a numeric uid. The profile comes from the
	 * local cache first and from the network only on a miss. A non-numeric uid, or a profile that
	 * cannot be obtained, leaves everything unchanged. The screen name's pinyin and initials are
	 * computed once and stored both in the entry and in the group member.
	 */
	public static void cacheUserByUid(Context context, Channel oauth, String uid, String remark) {
		if (isDigits(uid)) {
			Profile profile = getCachedProfile(
					context, uid);
			if (profile == null) {
				profile = fetchProfileById(context, oauth, uid);
			}
			if (profile != null) {
				String key = friendCacheKey(oauth, uid);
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
	
	/**
	 * Removes the friend entry first and unconditionally. It then looks up the screen name, from
	 * cache and else the network, only to drop the user from every @-group by name. If no profile
	 * is found, the groups keep that name.
	 */
	public static void removeCachedUser(Context context, Channel oauth, String uid) {
		String key = friendCacheKey(oauth, uid);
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
	 * Caches the user's profile, then writes a friend entry and group membership as cacheUserByUid
	 * does, but from the supplied User. No lookup or network call is made. Here putFriendCache
	 * gets user.id as a long, whereas cacheUserByUid passes the uid string.
	 */
	public static void cacheUser(Context context, Channel oauth, User user, String remark) {
		Profile profile = new Profile();
		copyUserToProfile(profile, user, oauth._id);
		cacheProfile(context, profile);
		
		String uid = String.valueOf(user.id);
		String key = friendCacheKey(oauth, uid);
		String screen_name = user.screen_name;
		String pingying = PinyinUtil.convertToPinyin(context, screen_name);
		String headChar = PinyinUtil.convertToInitials(context, screen_name);
		CacheStore.getInstance(context).putFriendCache(key, user.id,
				0,
				1, oauth._id, screen_name,
				pingying, headChar, remark);
		AtGroupManager.addMemberToAllGroup(context, new UserWithPinYinHeaderChar(uid, screen_name, pingying, headChar));
	}
	
	/**
	 * Applies cacheUser to every user with the same remark. A null list is ignored.
	 */
	private static void cacheUsers(Context context, Channel oauth, ArrayList<User> users, String remark) {
		if (users != null) {
			for (User user : users) {
				cacheUser(context, oauth, user, remark);
			}
		}
	}

	/**
	 * Stores the profile where getCachedProfile reads it back, e.g. user_id "42" goes under
	 * "susr_42". profile.user_id must therefore be set before calling.
	 */
	public static void cacheProfile(Context context, Profile profile) {
		final String key = userCacheKey(profile.user_id);
		CacheStore.getInstance(context).putCache(key, profile, 0);
	}

	/**
	 * Fetches a user by numeric id, caches the result and returns it tagged with the channel's
	 * _id. The answer is accepted only when its id, rendered as a string, equals userid exactly.
	 * So "042" never matches a user whose id is 42, and that call returns null with nothing
	 * cached.
	 */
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

	/**
	 * Same as fetchProfileById but by screen name. The returned user must carry exactly the
	 * requested screen_name, compared case-sensitively. UnsupportedEncodingException from the
	 * lookup is logged and yields null.
	 */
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


    /**
     * Delegates to fetchFriendIds with the user_id of the channel's own profile.
     */
    public static long[] getFriendIds(Context context, Channel channel) {
        if (channel != null && channel.profile != null) {
            String id = channel.profile.user_id;
            return fetchFriendIds(context, channel, id);
        }

        // not login or synced
        return null;
    }

    /**
     * Returns the id array from the service's friend-ids call for userId. Returns null for a null
     * id, no client, a null answer, or a handled failure.
     */
    public static long[] fetchFriendIds(Context context, Channel channel, String userId) {
        if (userId == null) {
            return null;
        }

        long[] friendIds = null;

        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return null;
            }
            IDs ids = weibo.getFriendsIDs(userId);

            if (ids != null) {
                friendIds = ids.ids;
            }
        } catch (OAuthException e) {
            // clear the access token
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getFollowings from weibo", e);
            }
        } finally {
            if (weibo != null) {
                WeiboMessages.cacheWeibo(weibo, channel.account);
            }
        }

        return friendIds;
    }

    /**
     * Fetches one page of followed users, passing channel.account together with the explicit page
     * and count. Nothing is cached, and the result is null on failure.
     */
    public static FollowingsList fetchFriendsStatuses(Context context, Channel channel, int page, int count) {
        Weibo weibo = null;
        FollowingsList statuses = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return null;
            }
            statuses = weibo.getFriendsStatuses(channel.account, page, count);
        } catch (OAuthException e) {
            // clear the access token
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getFollowings from weibo", e);
            }
        } finally {
            if (weibo != null) {
                WeiboMessages.cacheWeibo(weibo, channel.account);
            }
        }

        return statuses;
    }

    /**
     * Fetches one cursor page of userId's followings and caches each user's Profile tagged with
     * the channel's _id. Unlike cacheAllFollowings, it writes no friend entries or group
     * membership. The returned list carries next_cursor, which the caller can pass back to
     * continue.
     */
    public static FollowingsList syncFollowings(Context context, Channel channel, String userId, int cursor) {
        Weibo weibo = null;
        FollowingsList followings = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return null;
            }
            followings = weibo.getFriendsStatuses(userId, cursor);
            if (followings != null && followings.users != null) {
                for (User user : followings.users) {
                    Profile profile = new Profile();
                    copyUserToProfile(profile, user, channel._id);
                    cacheProfile(context, profile);
                }
            }
        } catch (OAuthException e) {
            // clear the access token
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getFollowings from weibo", e);
            }
        } finally {
            if (weibo != null) {
                WeiboMessages.cacheWeibo(weibo, channel.account);
            }
        }

        return followings;
    }

    /**
     * Loads the followings page by page from the given cursor on and caches their users.
     */
    public static void cacheAllFollowings(Context context, Channel channel, int cursor, String cacheTag) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return;
            }
            // channel.profile must be non-null here; none of the catch blocks below covers a
            // NullPointerException.
            String userId = channel.profile.user_id;
            FollowingsList followings;
            // Each pass follows next_cursor until the service reports 0, so a starting value of 0
            // loads nothing.
            while (cursor != 0) {
                followings = weibo.getFriendsStatuses(userId, cursor);
                // Each page's users become full friend entries with cacheTag as their remark. If a
                // later page fails, the pages already cached stay cached.
                cacheUsers(context, channel, followings.users, cacheTag);
                cursor = followings.next_cursor;
            }

        } catch (OAuthException e) {
            // clear the access token
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getFollowings from weibo", e);
            }
        } finally {
            if (weibo != null) {
                WeiboMessages.cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Follower counterpart of syncFollowings. It caches each follower's Profile but writes no
     * friend entries.
     */
    public static FollowingsList syncFollowers(Context context, Channel channel, String userId, int cursor) {
        Weibo weibo = null;
        FollowingsList followers = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return null;
            }
            followers = weibo.getFollowersStatuses(userId, cursor);
            if (followers != null && followers.users != null) {
                for (User user : followers.users) {
                    Profile profile = new Profile();
                    copyUserToProfile(profile, user, channel._id);
                    cacheProfile(context, profile);
                }
            }
        } catch (OAuthException e) {
            // clear the access token
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getFollowers from weibo", e);
            }
        } finally {
            if (weibo != null) {
                WeiboMessages.cacheWeibo(weibo, channel.account);
            }
        }

        return followers;
    }

    /**
     * Adds a string under fieldName in the message's appFields JSON object, creating the object on
     * first use. Null or empty values are skipped, so a message without such values keeps
     * appFields null, which mergeMessage treats as nothing to merge.
     */
    private static void putAppField(UMessage message, String value, String fieldName) {
        if (value != null && value.length() != 0) {
            if (message.appFields == null) {
                message.appFields = CommonUtils.newObjectNode();
            }

            CommonUtils.putJsonString(message.appFields, fieldName, value);
        }
    }

    /**
     * Adds a picture URL under propName in the attachment object. The first non-empty URL creates
     * the object with attachType 1. If all three picture URLs are empty, the message has no
     * attachment.
     */
    private static void putAttachment(UMessage message, String value, String propName) {
        if (value != null && value.length() != 0) {
            if (message.attachment == null) {
                message.attachment = CommonUtils.newObjectNode();
                CommonUtils.putJsonInt(message.attachment, "attachType", 1);
            }
            CommonUtils.putJsonString(message.attachment, propName, value);
        }
    }

    /**
     * Converts a status into a new UMessage without touching any store. The retweeted status is
     * not converted here; callers build it separately and link it through refUuid and orgMsg.
     * channel must be non-null, because its _id is read.
     */
    public static UMessage statusToMessage(Context context, Channel channel, Status status, int appType) {
        UMessage message = new UMessage();
        
        message.appId = 10500105;

        message.appTypes = new ArrayList<Integer>();

        // appTypes always begins with 104 and 105. It then gets 118 when appType is 118, and last
        // 112 for a retweet or 115 otherwise. For example, a plain status with appType 118 yields
        // [104, 105, 118, 115].
        message.appTypes.add(104);
        message.appTypes.add(105);
        if (appType == 118) {
            message.appTypes.add(118);
        }

        if (status.retweeted_status != null) {
            message.appTypes.add(112);
        } else {
            message.appTypes.add(115);
        }
        // attachment
        putAttachment(message, status.thumbnail_pic, "thumbnail_pic");

        putAttachment(message, status.bmiddle_pic, "bmiddle_pic");

        putAttachment(message, status.original_pic, "original_pic");

        // flags
        if (status.favorited) {
            // Flags are ORed in, so a favorited and truncated status carries 0x802 | 0x200 =
            // 0xA02.
            message.msgFlag1 |= 0x802;
        }

        if (status.truncated) {
            message.msgFlag1 |= 0x200;
        }

        // extra fields
        putAppField(message, status.source, "source");

        putAppField(message, status.in_reply_to_screen_name, "in_reply_to_screen_name");

        putAppField(message, status.in_reply_to_user_id, "in_reply_to_user_id");

        putAppField(message, status.in_reply_to_status_id, "in_reply_to_status_id");

        // annotations and urls_mapper are stored as their toString text, not as nested JSON.
        if (status.annotations != null) {
            putAppField(message, status.annotations.toString(), "annotations");
        }

        if (status.urls_mapper != null) {
            putAppField(message, status.urls_mapper.toString(), "urls_mapper");
        }

        // basic fields
        message.innerId = Long.toString(status.id);

        // _id depends only on the status id, so fetching the same status again yields the same
        // key. The save methods use that key to find and merge the stored copy.
        message._id = weiboCacheKey(message.innerId);

        message.body = status.text;

        message.inChannelIds = new ArrayList<String>(1);

        message.inChannelIds.add(channel._id);

        // When created_at is absent or unparseable, messageTime keeps its default, and modified
        // below copies that default.
        Date date = parseDate(status.created_at);
        if (date != null) {
            message.messageTime = date.getTime();
        }

        // created and receiveTime share one clock reading, while modified mirrors the service's
        // creation time.
        message.created = System.currentTimeMillis();
        message.receiveTime = message.created;
        message.modified = message.messageTime;

        message.shareLevel = 10;
        
        // Coordinates are stored as integer micro-degrees, truncated toward zero; e.g. latitude
        // 31.5 becomes 31500000.
        message.latitude = (int) (status.latitude * 1E6);

        message.longitude = (int) (status.longitude * 1E6);

        message.countComment = status.comments_count;

        message.countForward = status.reposts_count;

        // msgType follows the same retweet test as the 112/115 choice: 2 for a retweet, 1
        // otherwise.
        if (status.retweeted_status != null) {
            message.msgType = 2;
        } else {
            message.msgType = 1;
        }
        
        // user info
        if (status.user != null) {
            // The author's profile is embedded in the message, and sender holds userCacheKey of
            // the author id. A status without a user leaves all four sender fields unset.
            User user = status.user;
            Profile profile = new Profile();
            copyUserToProfile(profile, user, channel._id);
            message.senderInfo = profile;
            message.sender = userCacheKey(Long.toString(user.id));
            message.nickName = user.screen_name;
            message.userName = user.name;
        }

        return message;
    }

    /**
     * Converts a direct message into a UMessage with appTypes [104, 106] and msgType 5, without
     * touching any store.
     */
    public static UMessage directMessageToMessage(Context context, Channel channel, DirectMessage directMessage) {
        UMessage message = new UMessage();
        message.appId = 10500106;

        message.appTypes = new ArrayList<Integer>(2);
        message.appTypes.add(104);
        message.appTypes.add(106);

        // basic fields
        message.innerId = Long.toString(directMessage.id);
        message._id = weiboCacheKey(message.innerId);
        message.body = directMessage.text;
        message.inChannelIds = new ArrayList<String>(1);
        message.inChannelIds.add(channel._id);

        Date date = parseDate(directMessage.created_at);
        if (date != null) {
            message.messageTime = date.getTime();
        }

        message.created = System.currentTimeMillis();
        message.receiveTime = message.created;
        message.modified = message.messageTime;

        message.shareLevel = 10;
        message.msgType = 5;

        // user info
        if (directMessage.sender != null) {
            User user = directMessage.sender;
            // sender always names the actual sender, even when the displayed profile below
            // switches to the recipient.
            message.sender = userCacheKey(Long.toString(user.id));

            // for messages sent by the own account, show the other party
            if (channel.profile.user_id.equals(String.valueOf(user.id))) {
                user = directMessage.recipient;
            }

            Profile profile = new Profile();
            copyUserToProfile(profile, user, channel._id);
            message.senderInfo = profile;
            message.nickName = user.screen_name;
            message.userName = user.name;
        }

        // recipient
        if (directMessage.recipient_id != 0) {
            // A recipient_id of 0 leaves to unset; any other value becomes the recipient's
            // userCacheKey.
            message.to = userCacheKey(Long.toString(directMessage.recipient_id));
        }

        return message;
    }

    /**
     * Converts a comment into a UMessage with appTypes [104, 113]. Unlike the other converters it
     * sets no msgType. The commented status is attached later by saveComment, not here.
     */
    public static UMessage commentToMessage(Context context, Channel channel, Comment comment) {
        UMessage message = new UMessage();
        message.appId = 10500113;

        message.appTypes = new ArrayList<Integer>(2);
        message.appTypes.add(104);
        message.appTypes.add(113);

        // basic fields
        message.innerId = Long.toString(comment.id);
        message._id = weiboCacheKey(message.innerId);
        message.body = comment.text;
        message.inChannelIds = new ArrayList<String>(1);
        message.inChannelIds.add(channel._id);

        Date date = parseDate(comment.created_at);
        if (date != null) {
            message.messageTime = date.getTime();
        }

        message.created = System.currentTimeMillis();
        message.receiveTime = message.created;
        message.modified = message.messageTime;

        message.shareLevel = 10;

        // user info
        if (comment.user != null) {
            User user = comment.user;
            Profile profile = new Profile();
            copyUserToProfile(profile, user, channel._id);
            message.senderInfo = profile;
            message.sender = userCacheKey(Long.toString(user.id));
            message.nickName = user.screen_name;
            message.userName = user.name;
        }

        return message;
    }

    /**
     * Saves a status to the inbox or merges it into the stored copy with the same _id. A new
     * status gets its retweet attached as orgMsg and is stored with saveIfAbsentInbox. For a known
     * status, the stored copy is saved and returned when mergeMessage changed it. Otherwise the
     * stored copy is returned, or null when weiboAppType is true. With weiboAppType false the
     * result is never null.
     */
    public static UMessage saveStatusMessage(
            Context context, Channel channel, Status status, int appType, boolean weiboAppType) {
        UMessage message = statusToMessage(context, channel, status, appType);
        MessageStore messageStore = MessageStore.getInstance(context);
        // getMessage is called with 1 here, as in saveDirectMessage and saveComment, while
        // saveStatus and findExistingMessage pass 2.
        UMessage existingMessage = MessageUtil.getMessage(context, 1, message._id);
        if (existingMessage == null) {
            if (status.retweeted_status != null) {
                UMessage rtWeibo = statusToMessage(context, channel,
                        status.retweeted_status, 105);
                message.refUuid = rtWeibo._id;
                message.orgMsg = rtWeibo;
            }

            // Mentions only raise the mention flag and skip NoticeCache.matchMessage, which every
            // other appType goes through.
            if (appType == 118) {
                // only messages from the last three days count
                if (System.currentTimeMillis() - message.messageTime < 259200000L) {
                    AppStatusUtil.setHasMentionMsg(context, true);
                }
            } else {
                NoticeCache.matchMessage(context, message);
            }

            messageStore.saveIfAbsentInbox(message, -1);
        } else if (mergeMessage(channel, message, existingMessage)) {
            messageStore.saveInbox(existingMessage, -1);
            message = existingMessage;
        } else if (weiboAppType) {     // just drop
            message = null;
        } else {
            message = existingMessage;
        }
        return message;
    }

    /**
     * Looks up the copy returned by getMessage(context, 2, ...) and merges message into it.
     * Returns the stored copy when the merge changed something, without saving it. Otherwise
     * returns message itself, or null when weiboAppType is true. No stored copy counts as no
     * change.
     */
    public static UMessage findExistingMessage(Context context,
                                               Channel channel, UMessage message, boolean weiboAppType) {
        UMessage existingMessage = MessageUtil.getMessage(context, 2, message._id);

        if (mergeMessage(channel, message, existingMessage)) {
            message = existingMessage;
        } else if (weiboAppType) {
            message = null;
        }

        return message;
    }

    /**
     * Folds a freshly built message into a stored one and reports whether the stored one changed;
     * the caller decides whether to save. Nothing happens when there is no stored copy or both
     * arguments are the same object. Counts are overwritten, so they can go down. Channel ids,
     * zone ids and appTypes are unioned, flags are ORed, and appFields is replaced whole when it
     * differs.
     */
    private static boolean mergeMessage(
            Channel channel, UMessage message, UMessage existingMessage) {
        boolean needUpdate = false;
        boolean found = existingMessage != null && message != existingMessage;

        if (found) {
            if (existingMessage.countForward != message.countForward) {
                existingMessage.countForward = message.countForward;
                needUpdate = true;
            }

            if (existingMessage.countComment != message.countComment) {
                existingMessage.countComment = message.countComment;
                needUpdate = true;
            }

            if (existingMessage.inChannelIds == null || !existingMessage.inChannelIds.contains(channel._id)) {
                if (existingMessage.inChannelIds == null) {
                    existingMessage.inChannelIds = new ArrayList<String>(1);
                }

                existingMessage.inChannelIds.add(channel._id);
                needUpdate = true;
            }
            if (message.zoneIds != null) {
                for (String zoneId : message.zoneIds) {
                    if (existingMessage.zoneIds == null || !existingMessage.zoneIds.contains(zoneId)) {
                        if (existingMessage.zoneIds == null) {
                            existingMessage.zoneIds = new ArrayList<String>(message.zoneIds.size());
                        }
                        existingMessage.zoneIds.add(zoneId);
                        needUpdate = true;
                    }
                }
            }

            // A difference alone marks a change, even when the OR adds no bit. For example, stored
            // 0xA02 and new 0x802 differ, the OR leaves 0xA02, yet the record is reported changed.
            if (message.msgFlag1 != existingMessage.msgFlag1) {
                existingMessage.msgFlag1 |= message.msgFlag1;
                needUpdate = true;
            }

            // A message without appFields never clears the stored ones. Any difference replaces
            // the whole object, dropping stored keys the new message lacks, such as an earlier
            // "page".
            if (message.appFields != null &&
                    !message.appFields.equals(existingMessage.appFields)) {
                existingMessage.appFields = message.appFields;
                needUpdate = true;
            }

            // addAppTypes is evaluated before the OR, so it runs even when needUpdate is already
            // true; with the operands swapped, short-circuiting would skip it.
            needUpdate = addAppTypes(existingMessage, message.appTypes) || needUpdate;
        }

        return needUpdate;
    }


	/**
	 * Saves a favorites status to the archive and records its page number in appFields. A new
	 * status gets its retweet attached, goes through NoticeCache matching and is stored with
	 * saveIfAbsentArchive. A known one is merged and saved back when changed. The result then
	 * passes through findExistingMessage with fromTransfer as its weiboAppType. When the merge
	 * changed nothing, that call's result is returned as is, so null can come back.
	 */
	public static UMessage saveStatus(Context context, Channel channel,
			Status s, int page, int type, boolean fromTransfer) {
		UMessage entry = statusToMessage(context, channel, s, type);
		UMessage message = null;
		// The page becomes an appFields entry, e.g. page 2 gives "page": "2". Because mergeMessage
		// replaces differing appFields, saving the same status from another page updates the
		// stored record.
		putAppField(entry, String.valueOf(page), "page");

		MessageStore uStore = MessageStore.getInstance(context);
		UMessage cache = MessageUtil.getMessage(context, 2, entry._id);

		if (cache == null) {
			if (s.retweeted_status != null) {
				Status ss = s.retweeted_status;
				UMessage refEntry = statusToMessage(context, channel, ss, 105);
				entry.refUuid = refEntry._id;
				entry.orgMsg = refEntry;
			}

			NoticeCache.matchMessage(context, entry);

			uStore.saveIfAbsentArchive(entry, -1);
			message = WeiboMessages.findExistingMessage(context, channel, entry,
					fromTransfer);
			if (message == null) {
				message = entry;
			}
		} else {
			boolean saved = mergeMessage(channel, entry, cache);
			if (saved) {
				uStore.saveArchive(cache, -1);
				message = WeiboMessages.findExistingMessage(context, channel,
						cache, fromTransfer);
				if (message == null) {
					message = cache;
				}
			} else {
				message = WeiboMessages.findExistingMessage(context, channel,
						cache, fromTransfer);
			}
		}
		return message;
	}

	/**
	 * Appends each type the stored list lacks, keeping the incoming order, and reports whether any
	 * was added. A null list changes nothing. An empty list still gives the stored message an
	 * empty list if it had none. For example, stored [104, 105, 115] plus [104, 105, 112] becomes
	 * [104, 105, 115, 112] and returns true.
	 */
	private static boolean addAppTypes(UMessage cache,
			ArrayList<Integer> appTypes) {
		boolean saved = false;
		if (appTypes != null) {
			int count = appTypes.size();
			if (cache.appTypes == null) {
				cache.appTypes = new ArrayList<Integer>();
			}
			for (int i = 0; i < count; i++) {
				int appType = appTypes.get(i);
				if (!cache.appTypes.contains(appType)) {
					cache.appTypes.add(appType);
					saved = true;
				}
			}
		}
		return saved;
	}

	/**
	 * Saves a direct message to the inbox and to the CacheStore direct-message index, or merges
	 * channel and zone ids into the stored copy. Only those two lists are merged, so counts, flags
	 * and appFields of a stored direct message are not changed here. Returns the new entry or the
	 * stored copy, never null.
	 */
	public static UMessage saveDirectMessage(Context context, Channel channel,
			DirectMessage dm, boolean fromTransfer) {
		UMessage entry = directMessageToMessage(context, channel, dm);
		UMessage message = null;
		MessageStore uStore = MessageStore.getInstance(context);
		UMessage cache = MessageUtil.getMessage(context, 1, entry._id);
		if (cache == null) {
			uStore.saveIfAbsentInbox(entry, -1);
			CacheStore cs = CacheStore.getInstance(context);
			cs.putDirect(entry, channel);
			// The private-message flag is raised only when the message is not from a transfer and
			// is under 72 hours old. 1000*60*60*72 is 259,200,000 ms, which still fits in an int.
			// sendDirectMessage passes true, so messages it sends never raise the flag.
			if (!fromTransfer == true) {
				long d = System.currentTimeMillis() - entry.messageTime;
				if (d < 1000 * 60 * 60 * 72) {
					AppStatusUtil.setHasPrivateMsg(context, true);
				}
			}
			message = entry;
		} else {
			boolean saved = false;
			if (cache.inChannelIds == null
					|| !(cache.inChannelIds.contains(channel._id))) {
				if (cache.inChannelIds == null) {
					cache.inChannelIds = new ArrayList<String>(1);
				}
				cache.inChannelIds.add(channel._id);
				saved = true;
			}
			if (entry.zoneIds != null) {
				for (String zoneId : entry.zoneIds) {
					if (cache.zoneIds != null
							&& (cache.zoneIds.contains(zoneId))) {
						continue;
					} else {
						if (cache.zoneIds == null) {
							cache.zoneIds = new ArrayList<String>(
									entry.zoneIds.size());
						}
						cache.zoneIds.add(zoneId);
						saved = true;
					}
				}
			}

			// The stored copy is rewritten only when a channel or zone id was actually added.
			if (saved) {
				uStore.saveInbox(cache, -1);
			}
			message = cache;
		}

		return message;
	}

	/**
	 * Saves a comment to the inbox, with the commented status attached as orgMsg and the
	 * replied-to comment stored as JSON. A comment already stored only gains channel and zone ids.
	 * Returns the new entry or the stored copy, never null.
	 */
	public static UMessage saveComment(Context context, Channel channel,
			Comment c) {
		UMessage entry = commentToMessage(context, channel, c);
		MessageStore uStore = MessageStore.getInstance(context);
		UMessage message = MessageUtil.getMessage(context, 1, entry._id);
		if (message == null) {
			// There is no transfer switch here: any new comment under 72 hours old raises the
			// comment flag.
			long d = System.currentTimeMillis() - entry.messageTime;
			if (d < 1000 * 60 * 60 * 72) {
				AppStatusUtil.setHasCommentMsg(context, true);
			}

			if (c.status != null) {
				Status refS = c.status;
				UMessage refEntry = statusToMessage(context, channel, refS, 105);
				Status org = refS.retweeted_status;
				if (org != null) {
					// This nests two levels: entry.orgMsg is the commented status, and that
					// status's orgMsg is the status it retweeted. Each level is linked by refUuid.
					UMessage orgEntry = statusToMessage(context, channel, org, 105);
					refEntry.refUuid = orgEntry._id;
					refEntry.orgMsg = orgEntry;
				}
				entry.refUuid = refEntry._id;
				entry.orgMsg = refEntry;
			}
			if (c.reply_comment != null) {
				try {
					// If serialization throws IOException, the comment is still saved, just
					// without the repComment field.
					String reply_comment = CommonUtils.toJson(c.reply_comment);
					putAppField(entry, reply_comment, "repComment");
				} catch (IOException e) {
					if (Log.E())
						Log.e(TAG, e.getMessage(), e);
				}

			}
			uStore.saveIfAbsentInbox(entry, -1);
			message = entry;
		} else {
			boolean saved = false;
			if (message.inChannelIds == null
					|| !(message.inChannelIds.contains(channel._id))) {
				if (message.inChannelIds == null) {
					message.inChannelIds = new ArrayList<String>(1);
				}
				message.inChannelIds.add(channel._id);
				saved = true;
			}
			if (entry.zoneIds != null) {
				for (String zoneId : entry.zoneIds) {
					if (message.zoneIds != null
							&& (message.zoneIds.contains(zoneId))) {
						continue;
					} else {
						if (message.zoneIds == null) {
							message.zoneIds = new ArrayList<String>(
									entry.zoneIds.size());
						}
						message.zoneIds.add(zoneId);
						saved = true;
					}
				}
			}
			if (saved) {
				uStore.saveInbox(message, -1);
			}
		}
		return message;
	}

	/**
	 * Fetches one page of a user's timeline and returns the message _ids in service order. The
	 * messages are kept only in MessageUtil's in-memory cache; nothing is written to the message
	 * store. Returns null when there is no client, the service returns no list, or a
	 * WeiboException or OAuthException occurs.
	 */
	public static ArrayList<String> fetchUserTimelineIds(Context context,
			Channel channel, String uid, Paging page) {
		ArrayList<String> ids = null;
		Weibo weibo = null;
		try {
			weibo = getWeibo(context, channel);
			if (weibo == null) {
				return null;
			}
			ArrayList<Status> timeline_status = weibo.getUserTimeline(uid, page);
			if (timeline_status != null) {
				ids = new ArrayList<String>();
				for (int j = 0, n = timeline_status.size(); j < n; j++) {
					Status o = timeline_status.get(j);
					UMessage message = statusToMessage(context, channel, o, 105);
					Status org = o.retweeted_status;
					if (org != null) {
						UMessage refMsg = statusToMessage(context, channel,
								org, 105);
						message.refUuid = refMsg._id;
						message.orgMsg = refMsg;
					}
					// A message already in the memory cache is updated in place from the fresh
					// copy. mergeMessage's result is ignored because nothing is persisted here.
					UMessage cache = MessageUtil.getCachedMessage(message._id);
					if (cache != null) {
						mergeMessage(channel, message, cache);
					} else {
						MessageUtil.cacheMessage(message);
					}
					ids.add(message._id);
				}
			}
			return ids;
		} catch (WeiboException we) {
			if (Log.E())
				Log.e(TAG, "Error when getMessages from weibo", we);
			return null;
		} catch (OAuthException oe) {
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
			return null;
		} finally {
			if (weibo != null) {
				WeiboMessages.cacheWeibo(weibo, channel.account);
			}
		}

	}

	/**
	 * Fetches a favorites page, stores each status in the archive with saveIfAbsentArchive and
	 * returns their _ids in service order. Unlike saveStatus, there is no merge with a stored copy
	 * and no page field. Returns null on a handled failure or a null list.
	 */
	public static ArrayList<String> fetchFavoriteIds(Context context,
			Channel channel, Paging page) {
		Weibo weibo = null;
		try {
			weibo = WeiboMessages.getWeibo(context, channel);
			if (weibo == null) {
				return null;
			}
			ArrayList<Status> favs = weibo.getFavorites(page);
			if (favs != null) {
				MessageStore uStore = MessageStore.getInstance(context);
				ArrayList<String> uuids = new ArrayList<String>();
				for (int i = 0, n = favs.size(); i < n; i++) {
					Status o = favs.get(i);
					UMessage fake = statusToMessage(context, channel, o, 105);
					Status org = o.retweeted_status;
					if (org != null) {
						UMessage refMsg = statusToMessage(context, channel,
								org, 105);
						fake.refUuid = refMsg._id;
						fake.orgMsg = refMsg;
					}
					uStore.saveIfAbsentArchive(fake, -1);
					UMessage cache = MessageUtil.getCachedMessage(fake._id);
					if (cache == null) {
						MessageUtil.cacheMessage(fake);
					}
					uuids.add(fake._id);
				}
				return uuids;
			}
		} catch (WeiboException we) {
			if (Log.E())
				Log.e(TAG, "Error when getFavorites from weibo", we);
		} catch (OAuthException oe) {
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (OutOfMemoryError oome) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", oome);
		} finally {
			if (weibo != null) {
				WeiboMessages.cacheWeibo(weibo, channel.account);
			}
		}
		return null;
	}

	/**
	 * Returns the raw favorites page. loadTimeline uses it for fetchType 6 and saves the items
	 * itself through saveStatus.
	 */
	public static ArrayList<Status> fetchFavorites(Context context,
			Channel channel, Paging page) {
		Weibo weibo = null;
		try {
			weibo = WeiboMessages.getWeibo(context, channel);
			if (weibo == null) {
				return null;
			}
			return weibo.getFavorites(page);
		} catch (WeiboException we) {
			if (Log.E())
				Log.e(TAG, "Error when getFavorites from weibo", we);
		} catch (OAuthException oe) {
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} finally {
			if (weibo != null) {
				WeiboMessages.cacheWeibo(weibo, channel.account);
			}
		}
		return null;
	}

	/**
	 * Returns Boolean true or false from the service answer, and false when no client exists. A
	 * WeiboException is returned as the result itself. An OAuth or memory failure leaves the
	 * result null, so callers must check its type.
	 */
	public static Object createFavorite(Context context, Channel channel,
			long id) {
		Object result = null;
		Weibo weibo = null;
		try {
			weibo = WeiboMessages.getWeibo(context, channel);
			if (weibo == null) {
				return false;
			}
			result = weibo.createFavorite(id) == null ? false : true;
		} catch (WeiboException we) {
			if (Log.E())
				Log.e(TAG, "Error when createFavorite from weibo", we);
			result = we;
		} catch (OAuthException oe) {
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (OutOfMemoryError oome) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", oome);
		} finally {
			if (weibo != null) {
				WeiboMessages.cacheWeibo(weibo, channel.account);
			}
		}
		return result;
	}

	/**
	 * Same result contract as createFavorite. One service error counts as success. It is matched
	 * against the full toString text of the exception, class name included, so both the class name
	 * and the message must match exactly for that case to return true.
	 */
	public static Object destroyFavorite(Context context, Channel channel,
			long id) {
		Object result = null;
		Weibo weibo = null;
		try {
			weibo = WeiboMessages.getWeibo(context, channel);
			if (weibo == null) {
				return false;
			}
			result = weibo.destroyFavorite(id) == null ? false : true;
		} catch (WeiboException we) {
			if (Log.E())
				Log.e(TAG, "Error when createFavorite from weibo", we);
			// This second log line runs whether or not Log.E() is enabled and uses its own tag.
			Log.e("System.out", "error string is :" + we.toString(), we);
			// error 40028 on delete is treated as already removed
			if (we.toString().equals(
					"com.rennozo.channel.weibo.WeiboException: 40028:删除失败")) {
				result = true;
			} else {
				result = we;
			}
		} catch (OAuthException oe) {
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (OutOfMemoryError oome) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", oome);
		} finally {
			if (weibo != null) {
				WeiboMessages.cacheWeibo(weibo, channel.account);
			}
		}
		return result;

	}


    /**
     * Posts a text status and, on success, stores it in the archive with 9 ORed into its flags. A
     * retweeted status is stored with 1 ORed in. Returns true on success, and false when there is
     * no client or no status came back. An OutOfMemoryError or WeiboException is returned as the
     * result, and an OAuth failure gives null. The inner try handles the first two, the outer one
     * OAuthException, and finally returns the client to the pool.
     */
    public static Object sendStatus(Context context, Channel channel, String text)
    {
        Weibo weibo = null;
        try
        {
            try
            {
                weibo = getWeibo(context, channel);
                if(weibo == null)
                {
                    return false;
                }
                Status status = weibo.updateStatus(text);
                if(status == null)
                {
                    return false;
                }
                MessageStore store = MessageStore.getInstance(context);
                UMessage message = statusToMessage(context, channel, status, 105);
                message.msgFlag1 |= 9;
                if(status.retweeted_status != null)
                {
                    // link the retweeted original to the new message
                    UMessage original = statusToMessage(context, channel, status.retweeted_status, 105);
                    original.msgFlag1 |= 1;
                    message.refUuid = original._id;
                    message.orgMsg = original;
                }
                store.saveIfAbsentArchive(message, -1);
                return true;
            }
            catch(OutOfMemoryError error)
            {
                AppStatusUtil.onMemoryOverflow(context);
                Log.e(TAG, "OutOfMemoryError", error);
                return error;
            }
            catch(WeiboException exception)
            {
                if(Log.E())
                {
                    Log.e(TAG, "Error when sendMessage from weibo", exception);
                }
                return exception;
            }
        }
        catch(OAuthException exception)
        {
            // the token was rejected: drop it and report the channel
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Posts a status with an attached file. Returns true, false, or the OutOfMemoryError or
     * WeiboException object. Unlike sendStatus, it stores nothing locally.
     */
    public static Object uploadStatus(Context context, Channel channel, String text, File file)
    {
        Weibo weibo = null;
        try
        {
            weibo = getWeibo(context, channel);
            if(weibo == null)
            {
                return false;
            }
            if(weibo.uploadStatus(text, file) == null)
            {
                if(Log.D())
                {
                    Log.d(TAG, "sendMessage status == null");
                }
                return false;
            }
            return true;
        }
        catch(OutOfMemoryError error)
        {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", error);
            return error;
        }
        catch(WeiboException exception)
        {
            if(Log.E())
            {
                Log.e(TAG, "Error when sendMessage from weibo", exception);
            }
            return exception;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Deletes a status on the service only. OutOfMemoryError yields false here, whereas sendStatus
     * returns the error object, so a memory failure looks like an empty service answer.
     */
    public static Object destroyStatus(Context context, Channel channel, long statusId)
    {
        Weibo weibo = null;
        try
        {
            try
            {
                weibo = getWeibo(context, channel);
                if(weibo == null)
                {
                    return false;
                }
                if(weibo.destroyStatus(statusId) == null)
                {
                    return false;
                }
                return true;
            }
            catch(OutOfMemoryError error)
            {
                AppStatusUtil.onMemoryOverflow(context);
                Log.e(TAG, "OutOfMemoryError", error);
                return false;
            }
            catch(WeiboException exception)
            {
                if(Log.E())
                {
                    Log.e(TAG, "Error when destroyStatus from weibo", exception);
                }
                return exception;
            }
        }
        catch(OAuthException exception)
        {
            // the token was rejected: drop it and report the channel
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Builds a following member from the cached profile alone, never from the network, registers
     * it in MemberCache and returns it. A cache miss returns null. The member is marked as
     * followed but not as a follower, and userCacheKey(uid) is passed to its constructor alongside
     * the channel id.
     */
    public static Member createFollowingMember(Context context, String memberKey, Channel channel, String uid)
    {
        Profile profile = getCachedProfile(context, uid);
        if (profile != null) {
            Member member = new Member(memberKey, 2, channel._id, userCacheKey(uid));
            member.name = profile.screen_name;
            member.isFollowing = true;
            member.isFollower = false;
            member.profile_image_url = profile.profile_image_url;
            MemberCache.addMember(context, member);
            return member;
        } else {
            return null;
        }
    }

    /**
     * Looks up the member under friendCacheKey(channel, uid) and falls back to creating one from
     * the cached profile. It returns null when neither source has the uid.
     */
    public static Member getMember(Context context, Channel channel, String uid)
    {
        // Uses the friend-cache key format, so a uid's member and friend entries share one key,
        // e.g. "c1_s_42".
        String memberKey = friendCacheKey(channel, uid);
        Member member = MemberCache.getMember(context, memberKey);
        if(member == null)
        {
            return createFollowingMember(context, memberKey, channel, uid);
        }
        return member;
    }

    /**
     * Sends a direct message and saves the returned message with fromTransfer true, so no
     * private-message flag is raised. Returns true, false for no client, no message or out of
     * memory, the WeiboException, or null after an OAuth failure.
     */
    public static Object sendDirectMessage(Context context, Channel channel, String recipient, String text)
    {
        Weibo weibo = null;
        try
        {
            try
            {
                weibo = getWeibo(context, channel);
                if(weibo == null)
                {
                    return false;
                }
                DirectMessage message = weibo.sendDirectMessage(recipient, text);
                if(message == null)
                {
                    return false;
                }
                saveDirectMessage(context, channel, message, true);
                return true;
            }
            catch(OutOfMemoryError error)
            {
                AppStatusUtil.onMemoryOverflow(context);
                Log.e(TAG, "OutOfMemoryError", error);
                return false;
            }
            catch(WeiboException exception)
            {
                if(Log.E())
                {
                    Log.e(TAG, "Error when sendDirectMessage from weibo", exception);
                }
                return exception;
            }
        }
        catch(OAuthException exception)
        {
            // the token was rejected: drop it and report the channel
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Deletes one direct message on the service. Returns true, false, the OutOfMemoryError or
     * WeiboException object, or null after an OAuth failure.
     */
    public static Object destroyDirectMessage(Context context, Channel channel, String messageId)
    {
        Weibo weibo = null;
        try
        {
            try
            {
                weibo = getWeibo(context, channel);
                if(weibo == null)
                {
                    return false;
                }
                if(weibo.destroyDirectMessage(messageId) == null)
                {
                    return false;
                }
                return true;
            }
            catch(OutOfMemoryError error)
            {
                AppStatusUtil.onMemoryOverflow(context);
                Log.e(TAG, "OutOfMemoryError", error);
                return error;
            }
            catch(WeiboException exception)
            {
                if(Log.E())
                {
                    Log.e(TAG, "Error when destroyDirectMessage from weibo", exception);
                }
                return exception;
            }
        }
        catch(OAuthException exception)
        {
            // the token was rejected: drop it and report the channel
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * messageIds is passed through as a single string. Success means the service returned a
     * non-empty list.
     */
    public static Object destroyDirectMessages(Context context, Channel channel, String messageIds)
    {
        Weibo weibo = null;
        try
        {
            try
            {
                weibo = getWeibo(context, channel);
                if(weibo == null)
                {
                    return false;
                }
                if(weibo.destroyDirectMessages(messageIds).size() == 0)
                {
                    return false;
                }
                return true;
            }
            catch(OutOfMemoryError error)
            {
                AppStatusUtil.onMemoryOverflow(context);
                Log.e(TAG, "OutOfMemoryError", error);
                return error;
            }
            catch(WeiboException exception)
            {
                if(Log.E())
                {
                    Log.e(TAG, "Error when destroyDirectMessages from weibo", exception);
                }
                return exception;
            }
        }
        catch(OAuthException exception)
        {
            // the token was rejected: drop it and report the channel
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Returns one page of received direct messages; loadTimeline uses it for fetchType 2. Returns
     * null on any handled failure or when there is no client.
     */
    public static ArrayList<DirectMessage> getDirectMessages(Context context, Channel channel, Paging paging)
    {
        Weibo weibo = null;
        try
        {
            try
            {
                weibo = getWeibo(context, channel);
                if(weibo == null)
                {
                    return null;
                }
                return weibo.getDirectMessages(paging);
            }
            catch(OutOfMemoryError error)
            {
                AppStatusUtil.onMemoryOverflow(context);
                Log.e(TAG, "OutOfMemoryError", error);
                return null;
            }
            catch(WeiboException exception)
            {
                if(Log.E())
                {
                    Log.e(TAG, "Error when getDirectMessages from weibo", exception);
                }
                return null;
            }
        }
        catch(OAuthException exception)
        {
            // the token was rejected: drop it and report the channel
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

	
	/**
	 * Sent-message counterpart of getDirectMessages, used by loadTimeline for fetchType 8. Returns
	 * null on failure.
	 */
	public static ArrayList<DirectMessage> getSentMessages(Context context, Channel channel, Paging paging) {
		Weibo weibo = null;
        ArrayList<DirectMessage> results = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return results;
			}
			
			results = weibo.getSentDirectMessages(paging);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when getSentDirectMessages from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return results;
	}
	
    
    /**
     * Follows userId. Returns true when the service returned a result, and false when it returned
     * null or no client exists. On WeiboException or OutOfMemoryError the throwable itself is
     * returned.
     */
    public static Object follow(Context context, Channel channel, String userId) {
    	Weibo weibo = null;
        Object res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return Boolean.FALSE;
			}
			
			res = weibo.createFriendship(userId);
			// The service result is replaced by its null check, autoboxed to Boolean.
			res = (res != null);
		} catch (OutOfMemoryError e) {
			res = e;
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			// The null token is persisted before the OAuth error is broadcast. res stays null on
			// this path.
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			res = e;
			if (Log.E()) {
				Log.e(TAG, "Error when createFriendship from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }
    

    /**
     * Unfollow counterpart of follow, with the same return contract.
     */
    public static Object unfollow(Context context, Channel channel, String userId) {
    	Weibo weibo = null;
        Object res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return Boolean.FALSE;
			}
			
			res = weibo.destroyFriendship(userId);
			res = (res != null);
		} catch (OutOfMemoryError e) {
			res = e;
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			res = e;
			if (Log.E()) {
				Log.e(TAG, "Error when destroyFriendship from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }
    

    /**
     * Returns the relationship the service reports between the account and userId, or null on any
     * failure.
     */
    public static Friendships getFriendships(Context context, Channel channel, String userId) {
    	Weibo weibo = null;
        Friendships res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return res;
			}
			
			res = weibo.showFriendships(userId);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when showFriendships from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }
    

    /**
     * Same as getFriendships, but looks the other user up by screen name.
     */
    public static Friendships getFriendshipsByName(Context context, Channel channel, String screenName) {
    	Weibo weibo = null;
        Friendships res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return res;
			}
			
			res = weibo.showFriendshipsByName(screenName);
		} catch (OutOfMemoryError e) {
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			if (Log.E()) {
				Log.e(TAG, "Error when showFriendships from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }
    

    /**
     * Answers comment commentId on status statusId. Same return contract as follow.
     */
    public static Object reply(Context context, Channel channel, String statusId, 
    		String commentId, String text) {
    	Weibo weibo = null;
        Object res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return Boolean.FALSE;
			}
			
			res = weibo.reply(statusId, commentId, text);
			res = (res != null);
		} catch (OutOfMemoryError e) {
			res = e;
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			res = e;
			if (Log.E()) {
				Log.e(TAG, "Error when reply from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }
    

    /**
     * Passes repostId and status to the service's repost call. Same return contract as follow and
     * reply.
     */
    public static Object repost(Context context, Channel channel, String repostId, 
    		String status) {
    	Weibo weibo = null;
        Object res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return Boolean.FALSE;
			}
			
			res = weibo.repost(repostId, status);
			res = (res != null);
		} catch (OutOfMemoryError e) {
			res = e;
			AppStatusUtil.onMemoryOverflow(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
		} catch (WeiboException e) {
			res = e;
			if (Log.E()) {
				Log.e(TAG, "Error when reply from weibo", e);
			}
		} finally {
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }



    /**
     * Posts message through updateComment with the status id and cid. Returns true or false from
     * the answer, and false when no client exists, by falling through to the last line. A service
     * or memory failure returns the throwable, and an OAuth failure returns null.
     */
    public static Object updateWeiboComment(Context context, Channel channel, String message,
            String in_reply_to_status_id, String cid) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo != null) {
                Comment comment = weibo.updateComment(message, in_reply_to_status_id, cid);
                return comment != null;
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        } catch (OutOfMemoryError ooe) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", ooe);
            return ooe;
        } catch (WeiboException e) {
            if(Log.E()) Log.e(TAG, "Error when updateComment from weibo", e);
            return e;
        } finally {
            if (weibo != null) {
                cacheWeibo(weibo, channel.account);
            }
        }
        return false;
    }


    /**
     * Returns a page of comments on the status with this id, or null on any failure.
     */
    public static ArrayList<Comment> getWeiboComments(Context context, Channel channel,
            String id, Paging paging) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo != null) {
                ArrayList<Comment> com_list = weibo.getComments(id, paging);
                return com_list;
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        } catch (OutOfMemoryError ooe) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", ooe);
            return null;
        } catch(WeiboException e) {
            if(Log.E()) Log.e(TAG, "Error when getComments from weibo", e);
        } finally {
            if (weibo != null) {
                cacheWeibo(weibo, channel.account);
            }
        }
        return null;
    }


    /**
     * Returns a page of comments received by the account; loadTimeline uses it for fetchType 5.
     * Returns null on failure.
     */
    public static ArrayList<Comment> getWeiboCommentsToMe(Context context, Channel channel,
                                                        Paging paging) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo != null) {
                ArrayList<Comment> comments = weibo.getCommentsToMe(paging);
                return comments;
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        } catch (OutOfMemoryError ooe) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", ooe);
            return null;
        } catch(WeiboException e) {
            if(Log.E()) Log.e(TAG, "Error when getComments from weibo", e);
        } finally {
            if (weibo != null) {
                cacheWeibo(weibo, channel.account);
            }
        }
        return null;
    }


    /**
     * Deletes a comment, with the same result shape as updateWeiboComment. An IOException is also
     * returned as the result.
     */
    public static Object destroyWeiboComment(Context context, Channel channel, long commentId) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo != null) {
                Comment comment = weibo.destroyComment(commentId);
                return comment != null;
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }catch (OutOfMemoryError ooe) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", ooe);
            return ooe;
        } catch (WeiboException e) {
            if(Log.E()) Log.e(TAG, "Error when destroyComment from weibo", e);
            return e;
        } catch (IOException e) {
            if(Log.E()) Log.e(TAG, "Error when destroyComment from weibo", e);
            return e;
        } finally {
            if (weibo != null) {
                cacheWeibo(weibo, channel.account);
            }
        }
        return false;
    }

    /**
     * Fetches one page for the timeline's fetchType, saves each item and returns the saved _ids in
     * fetch order. From the saved items it widens dataMinId/dataMaxId and startTime/endTime. Types
     * 1 and 3 are statuses, 5 comments, 2 and 8 direct messages, and 6 favorites, which also
     * fetches the next page. Any other fetchType, or a failed fetch, returns null. An empty page
     * returns an empty list and widens the bounds from latest.
     */
    public static ArrayList<String> loadTimeline(Context context, Channel channel, long maxId, long sinceId,
            Timeline timeline, Timeline latest, int page) {
        // holds Status, Comment or DirectMessage items depending on the fetch type
        ArrayList<?> items = null;
        ArrayList<Status> statuses2 = null;
        ArrayList<String> result = null;

        Paging paging = new Paging();
        paging.maxId = maxId;
        paging.sinceId = sinceId;
        paging.page = page;

        switch (timeline.fetchType) {
            case 1:
                items = getFriendsTimeline(context, channel, paging);
                // When a refresh for newer items (maxId -1, sinceId set) succeeds, the
                // "messagetick" config value is reset to 0.
                if(items != null && maxId == -1 && sinceId != -1) {
                    CommonUtils.putConfigLong(context, "messagetick",  0L);
                }
                break;
            case 2:
                items = getDirectMessages(context, channel, paging);
                break;
            case 3:
                items = getWeiboMentions(context, channel, paging);
                break;
            case 5:
                items = getWeiboCommentsToMe(context, channel, paging);
                break;
            // For favorites with page above -1, a second page is fetched as well. paging.page is
            // incremented in place, e.g. page 1 fetches pages 1 and 2.
            case 6:
                items = fetchFavorites(context, channel, paging);
                if (page > -1) {
                    paging.page = paging.page + 1;
                    statuses2 = fetchFavorites(context, channel, paging);
                }
                break;
            case 8:
                items = getSentMessages(context, channel, paging);
                break;
        }
        if (items != null) {
            int newCount = (statuses2 != null) ? (items.size() + statuses2.size()) : items.size();
            result = new ArrayList<String>(newCount);
            int idx = 0;
            int size = items.size();
            UMessage message = null;
            while (idx < size) {
                long stamp = 0;
                // message is reset on every pass, so a skipped item cannot reuse the previous
                // item's message in the bookkeeping below.
                message = null;
                if (timeline.fetchType == 1) {
                    Status status = (Status) items.get(idx);
                    // Items without text, or with an id of 0 or less, are skipped and affect
                    // neither the result nor the bounds.
                    if (status != null && status.text != null) {
                        stamp = status.id;
                        if (stamp > 0) {
                            // saveStatusMessage with weiboAppType false never returns null, so
                            // every saved status with a known time reaches the result.
                            message = saveStatusMessage(context, channel, status,
                                    105, false);
                        }
                    }
                } else if (timeline.fetchType == 3) {
                    Status status = (Status) items.get(idx);
                    if (status != null && status.text != null) {
                        stamp = status.id;
                        if (stamp > 0) {
                            // Mentions are saved with appType 118, which adds that type and sends
                            // them to the mention flag instead of NoticeCache.
                            message = saveStatusMessage(context, channel, status,
                                    118, false);
                        }
                    }
                } else if (timeline.fetchType == 5) {
                    Comment comment = (Comment) items.get(idx);
                    if (comment != null && comment.text != null) {
                        stamp = comment.id;
                        if (stamp > 0) {
                            message = saveComment(context, channel, comment);
                        }
                    }
                } else if (timeline.fetchType == 6) {
                    Status status = (Status) items.get(idx);
                    if (status != null && status.text != null) {
                        stamp = status.id;
                        if (stamp > 0) {
                            // A page of -1 is stored as page 1. Once changed, later items in this
                            // loop also use 1.
                            if (page == -1) {
                                page = 1;
                            }
                            // With fromTransfer true, saveStatus can return null when the stored
                            // copy is unchanged; such items are then dropped by the check below.
                            message = saveStatus(context, channel, status,
                                    page, 105, true);
                        }
                    }
                } else if (timeline.fetchType == 2
                        || timeline.fetchType == 8) {
                    DirectMessage dm = (DirectMessage) items.get(idx);
                    if (dm != null && dm.text != null) {
                        stamp = dm.id;
                        if (stamp > 0) {
                            message = saveDirectMessage(context, channel, dm, false);
                            // After saving, _id is replaced by the direct-message key from
                            // CacheStore. The memory cache and the result therefore use that key,
                            // not the "sw_" one.
                            message._id = CacheStore.buildDirectKey(message, channel);
                        }
                    }
                }
                idx++;
                // Only messages with a known time move the bounds: stamp widens the id range and
                // messageTime the time range. For example, bounds 50..100 and items with ids 120
                // and 40 become 40..120.
                if (message != null && message.messageTime > 0) {
                    if (stamp > timeline.dataMaxId) {
                        timeline.dataMaxId = stamp;
                    }
                    if (stamp < timeline.dataMinId) {
                        timeline.dataMinId = stamp;
                    }
                    if (message.messageTime > timeline.endTime) {
                        timeline.endTime = message.messageTime;
                    }
                    if (message.messageTime < timeline.startTime) {
                        timeline.startTime = message.messageTime;
                    }
                    // The memory cache keeps the first object cached for an _id; a later fetch
                    // does not replace it.
                    UMessage cached = MessageUtil.getCachedMessage(message._id);
                    if (cached == null) {
                        MessageUtil.cacheMessage(message);
                    }
                    result.add(message._id);
                }
            }
            // Second favorites page: items are saved with page + 1 and added to the result, but
            // they do not widen the timeline bounds.
            if (statuses2 != null && timeline.fetchType == 6) {
                page = page + 1;
                idx = 0;
                size = statuses2.size();
                while (idx < size) {
                    Status status = statuses2.get(idx);
                    if (status != null && status.text != null) {
                        if (status.id > 0) {
                            message = saveStatus(context, channel, status, page,
                                    105, true);
                            if (message != null && message.messageTime >0) {
                                UMessage cached = MessageUtil.getCachedMessage(message._id);
                                if (cached == null) {
                                    MessageUtil.cacheMessage(message);
                                }
                                result.add(message._id);
                            }
                        }
                    }
                    idx++;
                }
            }
            // An empty first page widens the timeline to the bounds of latest, if given. Only
            // items.size() is checked, so a non-empty second favorites page does not prevent this.
            if (items.size() == 0 && latest != null) {
                if (latest.dataMinId < timeline.dataMinId) {
                    timeline.dataMinId = latest.dataMinId;
                }
                if (latest.dataMaxId > timeline.dataMaxId) {
                    timeline.dataMaxId = latest.dataMaxId;
                }
                if (latest.startTime < timeline.startTime) {
                    timeline.startTime = latest.startTime;
                }
                if (latest.endTime > timeline.endTime) {
                    timeline.endTime = latest.endTime;
                }
            }
        }
        return result;
    }


    /**
     * Returns a page of statuses that mention the account; loadTimeline uses it for fetchType 3.
     * Returns null on failure.
     */
    public static ArrayList<Status> getWeiboMentions(Context context, Channel channel,
            Paging paging) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo != null) {
                ArrayList<Status> messages = weibo.getMentions(paging);
                return messages;
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        } catch (OutOfMemoryError ooe) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", ooe);
            return null;
        } catch(WeiboException e) {
            if(Log.E()) Log.e(TAG, "Error when getMentions from weibo", e);
        } finally {
            if (weibo != null) {
                cacheWeibo(weibo, channel.account);
            }
        }
        return null;
    }


    /**
     * Downloads the message's thumbnail only when ImageUtils cannot already load it. Returns what
     * downloadImage reports, or 0 when there is no message, no URL, or the image was already
     * available.
     */
    public static int preloadThumbnail(Context context, UMessage message, Channel channel) {
        int downloaded = 0;
        if (message != null) {
            String url = message.getAttachThumbUrl();
            if (url != null) {
                if (ImageUtils.loadDrawable(context, url) == null) {
                    downloaded = ResourceDownloader.downloadImage(context, channel, url, 1, false);
                }
            }
        }
        return downloaded;
    }


    /**
     * Same check-then-download as preloadThumbnail, for the middle-size picture URL.
     */
    public static int preloadMiddleImage(Context context, UMessage message, Channel channel) {
        int downloaded = 0;
        if (message != null) {
            String url = message.getAttachMiddleUrl();
            if (url != null) {
                if (ImageUtils.loadDrawable(context, url) == null) {
                    downloaded = ResourceDownloader.downloadImage(context, channel, url, 1, false);
                }
            }
        }
        return downloaded;
    }

    /**
     * Same check-then-download for the sender's avatar. A message without senderInfo returns 0.
     */
    public static int preloadAvatar(Context context, UMessage message, Channel channel) {
        int downloaded = 0;
        if (message != null && message.senderInfo != null) {
            String avatarUrl = message.senderInfo.profile_image_url;
            if (avatarUrl != null) {
                if (ImageUtils.loadDrawable(context, avatarUrl) == null) {
                    downloaded = ResourceDownloader.downloadImage(context, channel, avatarUrl, 1, false);
                }
            }
        }
        return downloaded;
    }

    /**
     * Collects URLs from the body and, for a repost, from the reposted message's body, joined with
     * a space so that both are parsed. Each URL without a cached HTML page is downloaded. Returns
     * the sum of what downloadHtmlWithRetry reports, or 0 when the message is null or contains no
     * URLs.
     */
    public static int preloadOriginalHtml(Context context, UMessage message, Channel channel) {
        if (message != null) {
            String fullText = message.body;
            if (message.orgMsg != null) {
                fullText += " " + message.orgMsg.body;
            }
            ArrayList<TextSpan> urls = SpanParser.parseUrls(fullText);
            if (urls != null) {
                int size = urls.size();
                if (size > 0) {
                    int downloadSize = 0;
                    for (int k = 0; k < size; k++) {
                        TextSpan span = urls.get(k);
                        if (span != null) {
                            String url = span.getText();
                            if (url != null) {
                                if (Log.D()) Log.d(TAG, "preloadOriginHtml [" + k + "] = " + url);
                                WebviewFile innerHTML = CacheStore.getInstance(context).getHtml(url);
                                if (innerHTML == null) {
                                    downloadSize += ResourceDownloader.downloadHtmlWithRetry(
                                            context, channel, url, false, true);
                                }
                            }
                        }
                    }
                    return downloadSize;
                }
            }
        }
        return 0;
    }

    

    /**
     * Fetches counts for the ids string in one call. Returns null on failure or when there is no
     * client.
     */
    public static ArrayList<Count> getCounts(Context context, Channel channel, String ids) {
        ArrayList<Count> c = null;
        Weibo s = null;
        try {
            s = getWeibo(context, channel);
            if (s != null) {
                c = s.getCounts(ids);
            }
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getMentions from weibo", e);
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                cacheWeibo(s, channel.account);
            }
        }
        return c;
    }

	/**
	 * Fetches the daily trends list, or null on failure.
	 */
	public static ArrayList<TrendHot> getTrendsDailyHot(Context context, Channel channel) {
	    ArrayList<TrendHot> trends = null;
        Weibo s = null;
        try {
            s = getWeibo(context, channel);
            if (s != null) {
            	trends = s.getTrendsDaily();
            }
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getTrendsDailyHot from weibo", e);
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                cacheWeibo(s, channel.account);
            }
        }
	    return trends;
	}

	/**
	 * Sends the new screen name, gender and description. It returns the resulting Profile only
	 * after caching it under userCacheKey. Returns null when there is no client, the service
	 * returns no user, or a handled failure occurs.
	 */
	public static Profile updateProfile(Context context, Channel channel, String screenName, String gender,
			String description) {
        Weibo s = null;
        Profile profile = null;
        try {
            s = getWeibo(context, channel);
            if (Log.D()) {
                Log.d(TAG, "updateProfile weibo = " + s);
            }
            if (s != null) {
                User user = s.updateProfile(screenName, gender, description);
                if (Log.D()) {
                    Log.d(TAG, "updateProfile user = " + user);
                }
                if (user != null) {
                    // only handed back once it is fully built and cached
                    Profile updated = new Profile();
                    copyUserToProfile(updated, user, channel._id);
                    cacheProfile(context, updated);
                    if (Log.D()) {
                        Log.d(TAG, "updateProfile profile = " + updated);
                    }
                    profile = updated;
                }
            }
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when updateProfile to weibo", e);
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                cacheWeibo(s, channel.account);
            }
        }
        return profile;
	}

    /**
     * Uploads a new avatar image and returns the updated Profile after caching it. Returns null
     * when the service returns no user or on a WeiboException or memory failure.
     */
    public static Profile updateProfileImage(Context context, Channel channel, File image) {
        Weibo s = null;
        Profile profile = null;
        try {
            s = getWeibo(context, channel);
            if (s != null) {
                User user = s.updateProfileImage(image);
                if (user != null) {
                    // only handed back once it is fully built and cached
                    Profile updated = new Profile();
                    copyUserToProfile(updated, user, channel._id);
                    cacheProfile(context, updated);
                    if (Log.D()) {
                        Log.d(TAG, "updateProfileImage profile = " + updated);
                    }
                    profile = updated;
                } else {
                    if (Log.D()) {
                        Log.d(TAG, "updateProfileImage user = null");
                    }
                }
            }
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when updateProfileImage to weibo", e);
            }
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                cacheWeibo(s, channel.account);
            }
        }
        return profile;
    }

    /**
     * Passes keyword and count to the service's user search. UnsupportedEncodingException is
     * declared and reaches the caller instead of being caught.
     */
    public static ArrayList<User> searchUsers(Context context, Channel channel, String keyword, int count)
            throws UnsupportedEncodingException {
        ArrayList<User> users = null;
        Weibo s = null;
        try {
            s = getWeibo(context, channel);
            if (s != null) {
                users = s.getSearchUsers(keyword, count);
            }
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getSearchUsers from weibo", e);
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                cacheWeibo(s, channel.account);
            }
        }
        return users;       
    }

	/**
	 * Asks the service to shorten url and returns the short form, or null on failure or when there
	 * is no client.
	 */
	public static String getShortUrl(Context context, Channel channel, String url) {
        String shortUrl = null;
        Weibo s = null;
        try {
            s = getWeibo(context, channel);
            if (s != null) {
                shortUrl = s.constructUrlShort(url);
            }
        } catch (WeiboException e) {
            if (Log.E()) {
                Log.e(TAG, "Error when getShortUrl from weibo", e);
            }
        } catch (OAuthException e) {
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                cacheWeibo(s, channel.account);
            }
        }
        return shortUrl;
	}
	

}
