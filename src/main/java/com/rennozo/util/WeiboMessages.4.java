package com.rennozo.util;

import android.content.Context;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.storage.MessageStore;

import java.io.File;
import java.util.ArrayList;

// Weibo channel operations: sending and deleting statuses and direct messages,
// fetching direct messages and resolving members.
public class WeiboMessages {
    private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();

    /**
     * Reports the outcome as an Object: true when the status was posted and archived, false when
     * no client is available or the service returned no status, the Throwable on OutOfMemoryError
     * or WeiboException, and null when the OAuth token was rejected.
     */
    public static Object sendStatus(Context context, Channel channel, String text)
    {
        Weibo weibo = null;
        try
        {
            // The inner try handles memory and service errors, and the outer catch handles
            // OAuthException, so a rejected token clears the channel's credentials instead of
            // being returned to the caller.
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
                // The flags are ORed in, so any bits already set on the message are kept.
                message.msgFlag1 |= 9;
                if(status.retweeted_status != null)
                {
                    // link the retweeted original to the new message
                    UMessage original = statusToMessage(context, channel, status.retweeted_status, 105);
                    original.msgFlag1 |= 1;
                    // The new message points at the original's _id, and the original travels as
                    // orgMsg; only the new message is passed to the store.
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
                // The error object is returned so the caller can tell a memory failure apart from
                // a plain false.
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
            // The channel is saved before the broadcast, so the stored channel no longer has the
            // token when the error is announced.
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.broadcastOAuthError(context, channel._id);
            return null;
        }
        finally
        {
            // This runs on every exit, including the early returns and the OAuth path; weibo stays
            // null only if getWeibo threw or returned null.
            if(weibo != null)
            {
                cacheWeibo(weibo, channel.account);
            }
        }
    }

    /**
     * Has the same return values as sendStatus, except that there is no OAuthException handler
     * here, and nothing is saved to the local store after the upload.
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
     * Returns true when the service confirms the deletion; OutOfMemoryError gives false here, not
     * the error object.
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
                // OutOfMemoryError gives false here, so callers cannot tell it apart from a
                // missing client.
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
     * Builds a member only from a cached profile, so it returns null when the uid has no cached
     * profile. The member is registered as following but not a follower.
     */
    public static Member createFollowingMember(Context context, String memberKey, Channel channel, String uid)
    {
        Profile profile = getCachedProfile(context, uid);
        if (profile != null) {
            // The member's own key comes from userCacheKey(uid), while the cache lookup key
            // memberKey is passed in separately.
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
     * Looks up the member under statusCacheKey(channel, uid) and falls back to creating one from
     * the cached profile. It returns null when neither source has the uid.
     */
    public static Member getMember(Context context, Channel channel, String uid)
    {
        String memberKey = statusCacheKey(channel, uid);
        Member member = MemberCache.getMember(context, memberKey);
        if(member == null)
        {
            return createFollowingMember(context, memberKey, channel, uid);
        }
        return member;
    }

    /**
     * Has the same return values as sendStatus, except that OutOfMemoryError gives false.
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
                // The sent message is saved locally, but only after the service confirmed it.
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
     * Deletes one direct message by id, with the same return values as sendStatus.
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
     * An empty result list counts as failure, even when no exception was thrown.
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
     * Returns null for a missing client, a memory error, a service error or a rejected token
     * alike, so a null result does not tell the caller why it failed.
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

}
