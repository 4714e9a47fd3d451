package com.rennozo.util;

import android.content.Context;
import com.rennozo.business.AppController;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.Friendships;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelProvider;
import java.util.ArrayList;

/**
 * Static wrappers around Weibo calls for one channel. Each gets a Weibo for the channel, returns
 * it to the cache afterwards, and turns failures into return values instead of throwing.
 */
public class WeiboMessages {
	
	private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();
	
	/**
	 * Returns null when no Weibo is available or any caught failure occurs. An OAuthException also
	 * clears and saves the channel's token.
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
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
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
     * Returns Boolean.TRUE when the call yields a result, and Boolean.FALSE when no Weibo is
     * available or the result is null. On failure it returns the caught OutOfMemoryError or
     * WeiboException itself, and null after an OAuthException. Callers must check the type before
     * casting.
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
			// This autoboxes to a Boolean, so the friendship object itself is never passed back.
			res = (res != null);
		} catch (OutOfMemoryError e) {
			// The error is returned as a value so the caller can tell an out-of-memory failure
			// from an API failure.
			res = e;
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			// The null token is persisted before the controller is notified. res stays null on
			// this path.
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
		} catch (WeiboException e) {
			res = e;
			if (Log.E()) {
				Log.e(TAG, "Error when createFriendship from weibo", e);
			}
		} finally {
			// This runs on success and after every caught failure, so the instance is cached under
			// channel.account even after a failed call. It is skipped only when no Weibo was
			// obtained.
			if (weibo != null) {
				cacheWeibo(weibo, channel.account);
			}
		}
		
		return res;
    }
    

    /**
     * Same return contract as follow.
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
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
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
     * Null here means no Weibo, a failure or a cleared token, and the result cannot tell these
     * apart.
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
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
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
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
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
     * Same return contract as follow.
     */
    public static Object reply(Context context, Channel channel, String repostId, 
    		String status, String type) {
    	Weibo weibo = null;
        Object res = null;
		
		try {
			weibo = getWeibo(context, channel);
			
			if (weibo == null) {
				return Boolean.FALSE;
			}
			
			res = weibo.reply(repostId, status, type);
			res = (res != null);
		} catch (OutOfMemoryError e) {
			res = e;
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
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
     * Same return contract as follow.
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
			AppController.onOutOfMemory(context);
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (OAuthException e) {
			// need get new token
			channel.accessToken = null;
			ChannelProvider.updateChannel(context, channel);
			AppController.onAccessTokenCleared(context, channel._id);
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
}
