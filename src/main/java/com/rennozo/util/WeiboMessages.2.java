package com.rennozo.util;

import android.content.Context;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.FollowingsList;
import com.rennozo.channel.weibo.IDs;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.User;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.MessageStore;
import java.util.ArrayList;
import java.util.Date;

public class WeiboMessages {
    private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();

    public static long[] getFriendIds(Context context, Channel channel) {
        // Returns null when the channel or its profile is missing.
        if (channel != null && channel.profile != null) {
            String id = channel.profile.user_id;
            return fetchFriendIds(context, channel, id);
        }

        // not login or synced
        return null;
    }

    public static long[] fetchFriendIds(Context context, Channel channel, String userId) {
        // A null userId returns null without contacting the service.
        if (userId == null) {
            return null;
        }

        // Stays null when the service returns no IDs object or the call fails.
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
            // Once getWeibo returns an instance, it is always handed back to the cache under
            // channel.account, even after an exception.
            if (weibo != null) {
                WeiboMessages.cacheWeibo(weibo, channel.account);
            }
        }

        return friendIds;
    }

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

    public static FollowingsList syncFollowings(Context context, Channel channel, String userId, int cursor) {
        Weibo weibo = null;
        FollowingsList followings = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return null;
            }
            followings = weibo.getFriendsStatuses(userId, cursor);
            // Every returned user is converted and cached as a profile tied to this channel before
            // the list is returned.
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
    public static void loadFriendStatuses(Context context, Channel channel, int page, String cacheTag) {
        Weibo weibo = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return;
            }
            // channel.profile must be set here, because it is dereferenced without a check.
            String userId = channel.profile.user_id;
            FollowingsList followings;
            // The page argument is a cursor: each pass follows next_cursor until the service
            // reports 0, so a starting value of 0 loads nothing.
            while (page != 0) {
                followings = weibo.getFriendsStatuses(userId, page);
                cacheUsers(context, channel, followings.users, cacheTag);
                page = followings.next_cursor;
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

    public static FollowingsList syncFollowers(Context context, Channel channel, String userId, int cursor) {
        Weibo weibo = null;
        FollowingsList followers = null;
        try {
            weibo = getWeibo(context, channel);
            if (weibo == null) {
                return null;
            }
            followers = weibo.getFollowersStatuses(userId, cursor);
            // Follower profiles are cached the same way as followings in syncFollowings.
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

    private static void putAppField(UMessage message, String value, String fieldName) {
        // Null and empty values are skipped, so appFields stays null when a message has no extra
        // fields.
        if (value != null && value.length() != 0) {
            if (message.appFields == null) {
                message.appFields = CommonUtils.newObjectNode();
            }

            CommonUtils.putJsonString(message.appFields, fieldName, value);
        }
    }

    private static void putAttachment(UMessage message, String value, String propName) {
        if (value != null && value.length() != 0) {
            if (message.attachment == null) {
                message.attachment = CommonUtils.newObjectNode();
                // attachType is written only once, when the node is first created. Null or empty
                // picture URLs never create the node.
                CommonUtils.putJsonInt(message.attachment, "attachType", 1);
            }
            CommonUtils.putJsonString(message.attachment, propName, value);
        }
    }

    public static UMessage statusToMessage(Context context, Channel channel, Status status, int appType) {
        UMessage message = new UMessage();
        
        message.appId = 10500105;

        message.appTypes = new ArrayList<Integer>();

        message.appTypes.add(104);
        message.appTypes.add(105);
        // Type 118 is added on top of the base types 104 and 105, not instead of them.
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

        if (status.annotations != null) {
            putAppField(message, status.annotations.toString(), "annotations");
        }

        if (status.urls_mapper != null) {
            putAppField(message, status.urls_mapper.toString(), "urls_mapper");
        }

        // basic fields
        message.innerId = Long.toString(status.id);

        // The cache key is built from the service id, so the same status seen through two channels
        // maps to one stored message.
        message._id = weiboCacheKey(message.innerId);

        message.body = status.text;

        message.inChannelIds = new ArrayList<String>(1);

        message.inChannelIds.add(channel._id);

        // If created_at does not parse, messageTime keeps its default, and modified below copies
        // that value.
        Date date = parseDate(status.created_at);
        if (date != null) {
            message.messageTime = date.getTime();
        }

        message.created = System.currentTimeMillis();
        message.receiveTime = message.created;
        message.modified = message.messageTime;

        message.shareLevel = 10;
        
        // Coordinates are stored as micro-degrees and truncated toward zero, for example
        // 39.9012345 becomes 39901234.
        message.latitude = (int) (status.latitude * 1E6);

        message.longitude = (int) (status.longitude * 1E6);

        message.countComment = status.comments_count;

        message.countForward = status.reposts_count;

        // msgType follows the same repost test as the 112/115 app type above, so the two stay
        // consistent.
        if (status.retweeted_status != null) {
            message.msgType = 2;
        } else {
            message.msgType = 1;
        }
        
        // user info
        if (status.user != null) {
            User user = status.user;
            Profile profile = new Profile();
            copyUserToProfile(profile, user, channel._id);
            // The sender profile is attached to the message and also keyed by user id in sender.
            message.senderInfo = profile;
            message.sender = userCacheKey(Long.toString(user.id));
            message.nickName = user.screen_name;
            message.userName = user.name;
        }

        return message;
    }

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
            // The sender key always names the real sender, even when the displayed profile below
            // is switched to the recipient.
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
            message.to = userCacheKey(Long.toString(directMessage.recipient_id));
        }

        return message;
    }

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

    public static UMessage saveStatusMessage(
            Context context, Channel channel, Status status, int appType, boolean weiboAppType) {
        UMessage message = statusToMessage(context, channel, status, appType);
        MessageStore messageStore = MessageStore.getInstance(context);
        // A new message is inserted only when no stored copy exists. Otherwise the stored copy is
        // updated in place and returned.
        UMessage existingMessage = MessageUtil.getMessage(context, 1, message._id);
        if (existingMessage == null) {
            if (status.retweeted_status != null) {
                UMessage rtWeibo = statusToMessage(context, channel,
                        status.retweeted_status, 105);
                message.refUuid = rtWeibo._id;
                message.orgMsg = rtWeibo;
            }

            if (appType == 118) {
                // only messages from the last three days count
                if (System.currentTimeMillis() - message.messageTime < 259200000L) {
                    AppStatusUtil.setHasMentionMsg(context, true);
                }
            } else {
                NoticeCache.matchMessage(context, message);
            }

            messageStore.insertMessage(message, -1);
        } else if (mergeMessage(channel, message, existingMessage)) {
            messageStore.updateMessage(existingMessage, -1);
            message = existingMessage;
        } else if (weiboAppType) {     // just drop
            message = null;
        } else {
            message = existingMessage;
        }
        return message;
    }

    public static UMessage findExistingMessage(Context context,
                                               Channel channel, UMessage message, boolean weiboAppType) {
        // existingMessage may be null here, and mergeMessage then returns false. Changes merged
        // into existingMessage are not stored by this method.
        UMessage existingMessage = MessageUtil.getMessage(context, 2, message._id);

        if (mergeMessage(channel, message, existingMessage)) {
            message = existingMessage;
        } else if (weiboAppType) {
            message = null;
        }

        return message;
    }

    private static boolean mergeMessage(
            Channel channel, UMessage message, UMessage existingMessage) {
        boolean needUpdate = false;
        // Nothing is merged when there is no stored copy, or when both arguments are the same
        // instance, so the result is false.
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

            // Any difference marks the message for update, but flags are only ever added by OR and
            // never cleared on the stored copy.
            if (message.msgFlag1 != existingMessage.msgFlag1) {
                existingMessage.msgFlag1 |= message.msgFlag1;
                needUpdate = true;
            }

            // The incoming appFields replace the stored ones as a whole. A null incoming node
            // leaves the stored node untouched.
            if (message.appFields != null &&
                    !message.appFields.equals(existingMessage.appFields)) {
                existingMessage.appFields = message.appFields;
                needUpdate = true;
            }

            // addAppTypes runs first so that it always runs, even when needUpdate is already true.
            needUpdate = addAppTypes(existingMessage, message.appTypes) || needUpdate;
        }

        return needUpdate;
    }
}
