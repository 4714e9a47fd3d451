package com.rennozo.util;

import android.content.Context;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.storage.CacheStore;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static helpers that run Weibo API calls for one channel. They share one error policy: an auth
 * failure clears and saves the channel's token, out-of-memory is reported to AppStatusUtil, and
 * any client obtained is handed to cacheWeibo on every exit.
 */
public class WeiboMessages {

    private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();


    /**
     * Returns Boolean true if the comment came back, and false if there is no client or no
     * comment. Returns null on an auth failure. Returns the caught OutOfMemoryError or
     * WeiboException object itself, so callers must check the type.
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
            // The token is nulled and the channel persisted. Null is returned so callers can tell
            // an auth failure apart from false or a returned exception.
            channel.accessToken = null;
            ChannelManager.saveChannel(context, channel);
            AppStatusUtil.addTraffic(context, channel._id);
            return null;
        } catch (OutOfMemoryError ooe) {
            AppStatusUtil.onMemoryOverflow(context);
            Log.e(TAG, "OutOfMemoryError", ooe);
            return ooe;
        } catch (WeiboException e) {
            if(Log.E()) Log.e(TAG, "Error when updateComment from weibo", e);
            return e;
        } finally {
            // The finally block runs on every return path, including the catch blocks. It is
            // skipped only when getWeibo yielded null or threw before assigning.
            if (weibo != null) {
                cacheWeibo(weibo, channel.account);
            }
        }
        return false;
    }


    /**
     * Returns the fetched list. Returns null when there is no client, on an auth failure or
     * out-of-memory, and also on a WeiboException, which is only logged here.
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
            AppStatusUtil.addTraffic(context, channel._id);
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
     * Same null-on-any-failure contract as getWeiboComments.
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
            AppStatusUtil.addTraffic(context, channel._id);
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
     * Same return contract as updateWeiboComment. In addition, a caught IOException is returned as
     * an object too.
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
            AppStatusUtil.addTraffic(context, channel._id);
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
     * Fetch codes: 1 friends, 2 direct messages, 3 mentions, 5 comments to me, 6 favorites, 8 sent
     * messages. Any other code leaves items null, so the result is null. The result is the ids of
     * saved messages in fetch order. The timeline's id and time bounds are widened in place.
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
                // The messagetick setting is reset only after a successful refresh for newer
                // items, meaning no maxId and a sinceId given.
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
            case 6:
                items = fetchFavorites(context, channel, paging);
                // Favorites load two consecutive pages in one call by bumping the shared Paging
                // object. For example, page 2 fetches pages 2 and 3. Page -1 means unpaged, so no
                // second page is fetched.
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
            // This capacity covers both favorites pages. The result can hold fewer ids, because
            // items without text or with a non-positive id are skipped.
            int newCount = (statuses2 != null) ? (items.size() + statuses2.size()) : items.size();
            result = new ArrayList<String>(newCount);
            int idx = 0;
            int size = items.size();
            UMessage message = null;
            while (idx < size) {
                long stamp = 0;
                message = null;
                if (timeline.fetchType == 1) {
                    // Each cast relies on fetchType matching the branch taken in the switch above.
                    // A code that does not match would throw ClassCastException here.
                    Status status = (Status) items.get(idx);
                    if (status != null && status.text != null) {
                        stamp = status.id;
                        if (stamp > 0) {
                            message = saveStatusMessage(context, channel, status,
                                    105, false);
                        }
                    }
                } else if (timeline.fetchType == 3) {
                    Status status = (Status) items.get(idx);
                    if (status != null && status.text != null) {
                        stamp = status.id;
                        if (stamp > 0) {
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
                            // An unpaged favorites load is saved as page 1. This only matters for
                            // the first page, because statuses2 stays null when page is -1.
                            if (page == -1) {
                                page = 1;
                            }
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
                            // The stored id is replaced by the CacheStore direct key before
                            // caching. This makes the message cache and the returned ids use that
                            // key.
                            message._id = CacheStore.buildDirectKey(message, channel);
                        }
                    }
                }
                idx++;
                // Only messages with a positive messageTime are counted. The bounds only ever
                // widen. A message that is skipped still advances idx, so the loop ends.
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
                    // An entry already in the cache is kept, and the freshly saved copy is not put
                    // over it. Its id is still returned.
                    UMessage cached = MessageUtil.getCachedMessage(message._id);
                    if (cached == null) {
                        MessageUtil.cacheMessage(message);
                    }
                    result.add(message._id);
                }
            }
            // Second-page favorites are added to the result and the message cache, but they never
            // move the timeline's id or time bounds.
            if (statuses2 != null && timeline.fetchType == 6) {
                // The second page is saved under the next page number, so a call with page 2 saves
                // these statuses as page 3.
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
            // This applies to a successful but empty fetch, not a failed one. In that case the
            // bounds of latest are merged in, again only widening.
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
     * Same null-on-any-failure contract as getWeiboComments.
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
            AppStatusUtil.addTraffic(context, channel._id);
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
     * Downloads only when ImageUtils.loadDrawable gives null for the URL. Returns downloadImage's
     * result, or 0 when there is no message or URL, or the image is already loadable.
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
     * Same rules as preloadThumbnail, applied to the middle-size attachment URL.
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
     * Same rules as preloadThumbnail, applied to the sender's profile image URL.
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
     * The original message's body is appended with a space, so URLs in a reposted message are
     * preloaded as well. Returns the sum of downloadHtmlWithRetry results, or 0 if no URL is
     * found.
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
                                // Pages already held in CacheStore are skipped, so only missing
                                // HTML counts toward the returned total.
                                String innerHTML = CacheStore.getInstance(context).getHtml(url);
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

}
