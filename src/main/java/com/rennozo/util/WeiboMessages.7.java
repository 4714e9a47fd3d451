package com.rennozo.util;

import android.content.Context;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.channel.weibo.Count;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.channel.weibo.User;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Static wrappers around Weibo calls for one channel. Each returns null on any failure or when no
 * client is available, instead of throwing WeiboException, OAuthException or OutOfMemoryError to
 * the caller.
 */
public class WeiboMessages {
    private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();
    

    /**
     * Returns the counts for ids as the server reports them, or null if no client exists or the
     * call fails.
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
            // An OAuth failure clears the token on the caller's channel object and saves it, then
            // broadcasts the channel id so the app can react. The method still returns null, as
            // for any other failure.
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is reported through AppStatusUtil and logged without the Log.E()
            // check, so it is always logged. The result stays null.
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", e);
        } finally {
            if (s != null) {
                // The client goes back to the per-account cache even after an error. This is
                // skipped only when getWeibo returned null.
                cacheWeibo(s, channel.account);
            }
        }
        return c;
    }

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
	 * Returns the updated profile, or null on failure or when the server returns no user. A
	 * profile is cached before it is returned.
	 */
	public static Profile updateProfile(Context context, Channel channel, String screenName, String description) {
        Weibo s = null;
        Profile profile = null;
        try {
            s = getWeibo(context, channel);
            if (Log.D()) {
                Log.d(TAG, "updateProfile weibo = " + s);
            }
            if (s != null) {
                User user = s.updateProfile(screenName, description);
                if (Log.D()) {
                    Log.d(TAG, "updateProfile user = " + user);
                }
                if (user != null) {
                    // only handed back once it is fully built and cached
                    Profile updated = new Profile();
                    // The new profile is tied to this channel's id.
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
     * Uploads a new profile image. It returns a cached profile built from the returned user, or
     * null when there is no user or the call fails.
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
     * The count value is passed unchanged to the search call. Returns null on failure.
     */
    public static ArrayList<User> searchUsers(Context context, Channel channel, String keyword, int count) {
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
	 * Returns the shortened form of url, or null if no client exists or the call fails.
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
