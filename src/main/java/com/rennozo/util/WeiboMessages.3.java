package com.rennozo.util;

import android.content.Context;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.OAuthException;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import java.io.IOException;
import java.util.ArrayList;

public class WeiboMessages {
	private static final String TAG = "RennoZo." + WeiboMessages.class.getSimpleName();

	/**
	 * A new status gets its retweet attached as orgMsg, is registered with NoticeCache and is
	 * archived only if absent. An existing one has the new data merged into the cached copy, which
	 * is re-archived only when mergeMessage reports a change. findExistingMessage decides the
	 * returned message. Only the first two branches fall back when it returns null, so the
	 * unchanged branch can return null.
	 */
	public static UMessage saveStatus(Context context, Channel channel,
			Status s, int page, int type, boolean fromTransfer) {
		UMessage entry = statusToMessage(context, channel, s, type);
		UMessage message = null;
		// The page number is kept as a string app field.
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

			NoticeCache.addMember(context, entry);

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
	 * Appends only the types not yet in cache.appTypes, so repeats within appTypes are added once.
	 * True means the message changed and needs saving. A null list changes nothing and returns
	 * false.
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
			// Transferred direct messages never raise the private-message flag.
			if (!fromTransfer == true) {
				long d = System.currentTimeMillis() - entry.messageTime;
				// 1000 * 60 * 60 * 72 = 259,200,000 ms (three days), which still fits in an int.
				// Older messages are stored without raising the unread flag.
				if (d < 1000 * 60 * 60 * 72) {
					AppStatusUtil.setHasPrivateMsg(context, true);
				}
			}
			message = entry;
		} else {
			// An existing message only gains this channel id and any zone ids it lacks. It is
			// rewritten only when one was added.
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

			if (saved) {
				uStore.saveInbox(cache, -1);
			}
			message = cache;
		}

		return message;
	}

	public static UMessage saveComment(Context context, Channel channel,
			Comment c) {
		UMessage entry = commentToMessage(context, channel, c);
		MessageStore uStore = MessageStore.getInstance(context);
		UMessage message = MessageUtil.getMessage(context, 1, entry._id);
		if (message == null) {
			// There is no transfer check here, so any new comment under three days old raises the
			// flag.
			long d = System.currentTimeMillis() - entry.messageTime;
			if (d < 1000 * 60 * 60 * 72) {
				AppStatusUtil.setHasCommentMsg(context, true);
			}

			// This builds a two-level chain, from the comment to the commented status to its
			// retweeted original, each linked through refUuid and orgMsg.
			if (c.status != null) {
				Status refS = c.status;
				UMessage refEntry = statusToMessage(context, channel, refS, 105);
				Status org = refS.retweeted_status;
				if (org != null) {
					UMessage orgEntry = statusToMessage(context, channel, org, 105);
					refEntry.refUuid = orgEntry._id;
					refEntry.orgMsg = orgEntry;
				}
				entry.refUuid = refEntry._id;
				entry.orgMsg = refEntry;
			}
			if (c.reply_comment != null) {
				// If the reply cannot be serialised, the error is logged and the comment is still
				// saved without the repComment field.
				try {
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

	public static ArrayList<String> fetchUserTimelineIds(Context context,
			Channel channel, String uid, Paging page) {
		ArrayList<String> ids = null;
		Weibo weibo = null;
		try {
			weibo = getWeibo(context, channel);
			if (weibo == null) {
				return null;
			}
			// Results go only to the in-memory message cache, not the store. An empty timeline
			// yields an empty list, while a null timeline or any failure yields null.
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
			// An OAuth failure invalidates the channel: the token is cleared, the channel is
			// persisted and listeners are notified, so later calls need re-authorisation.
			channel.accessToken = null;
			ChannelManager.saveChannel(context, channel);
			AppStatusUtil.broadcastOAuthError(context, channel._id);
			return null;
		} finally {
			// This runs on every exit once a client was obtained, failures included. When getWeibo
			// returned null there is no client to hand back.
			if (weibo != null) {
				WeiboMessages.cacheWeibo(weibo, channel.account);
			}
		}

	}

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
					// Favorites are archived if absent. A copy that is already cached is left as
					// it is, not merged.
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
	 * The result is Boolean true when the API returns an object, false when it returns null or no
	 * client is available, the WeiboException itself on API failure, and null after an OAuth
	 * failure or OutOfMemoryError. Callers must check the type before using it.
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
	 * Same result contract as createFavorite, except that an API failure matching the 40028
	 * message below yields true.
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

}
