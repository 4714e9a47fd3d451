/*
 * Holds account channels in a lazily loaded static cache read from DataHelper storage under the
 * "ch" key, plus a fixed SMS channel served outside that cache. It also maps channel type ids to
 * display names and icons. Adding a channel needs a loaded profile and a unique type and account
 * pair before the channel is saved, cached and given scheduled tasks; deleteChannel deletes the
 * record, uncaches it, deletes its member and cancels its tasks. Each channel carries fetched
 * timeline ranges that addTimeline keeps merged and ordered and updateTimelines trims. The
 * fetch-hole methods move on from the last channel served and describe the next fresh or
 * older-data fetch as a Timehole.
 */
package com.rennozo.provider;

import android.content.Context;
import android.net.Uri;

import com.rennozo.R;
import com.rennozo.business.TaskManager;
import com.rennozo.channel.weibo.AccessTokenResult;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.ChannelType;
import com.rennozo.data.Profile;
import com.rennozo.data.Timehole;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.DataHelper;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

public class ChannelManager {
	private static final String TAG = "RennoZo."
			+ ChannelManager.class.getSimpleName();
	/**
	 * Built in place and never stored, so getChannelById hands back this same instance for the
	 * fixed SMS id.
	 */
	private static final Channel smsChannel = new Channel(
			102, "uuid_channel_sms");
	/**
	 * Lookup table for getChannelTypeName and getChannelResId, keyed by typeId; 101 and 102 are
	 * the only types listed.
	 */
	private static ChannelType[] channelTypes = {
			new ChannelType("新浪微博", 101,
					R.drawable.weibo),
			new ChannelType("短信", 102,
					R.drawable.weibo), };

	// 通道的缓存
	private static ArrayList<Channel> channelCache = null;

	/**
	 * Linear search over the type table; an unknown type id yields null.
	 */
	public static synchronized String getChannelTypeName(int typeId) {
		for (ChannelType type : channelTypes) {
			if (type.typeId == typeId) {
				return type.name;
			}
		}
		return null;
	}

	/**
	 * Loaded once; an early return on missing data still leaves an empty, non-null cache, so the
	 * store is not queried again. Entries that fail to parse are logged and skipped.
	 */
	public static synchronized ArrayList<Channel> getChannels(Context context) {
		if (channelCache == null) {
			channelCache = new ArrayList<Channel>();
			ArrayList<JsonNode> jsons = DataHelper.getDataList(context, "ch");
			if (jsons == null) {
				return channelCache;
			}

			int count = jsons.size();
			for (int i = 0; i < count; i++) {
				JsonNode json = jsons.get(i);
				try {
					Channel channel = CommonUtils.fromJsonNode(json,
							Channel.class);
					if (channel != null) {
						channelCache.add(channel);
					}
				} catch (IOException e) {
					Log.e(TAG, "IOException:", e);
				}
			}
		}

		return channelCache;
	}

	/**
	 * Returns 0 when the channel's type is not in the table.
	 */
	public synchronized static int getChannelResId(Channel channel) {
		int resId = 0;
		for (ChannelType type : channelTypes) {
			if (type.typeId == channel.typeId) {
				resId = type.resId;
				break;
			}
		}
		return resId;
	}

	/**
	 * Writes the record without a content change notification; the timeline methods use this for
	 * their frequent updates.
	 */
	private static void persistChannel(Context context, Channel channel) {
		if (channel != null) {
			DataHelper.addData(context, channel);
		}
	}

	/**
	 * Persists and notifies observers of the per-channel URI, but does not add the channel to the
	 * cache; addChannel does that separately.
	 */
	public static synchronized void saveChannel(Context context, Channel channel) {
		if (channel != null) {
			if (Log.D()) {
				Log.d(TAG, "saveChannel account=" + channel.account + " id="
						+ channel._id);
			}
			DataHelper.addData(context, channel);
			Uri channelUri = Uri.withAppendedPath(
					ChannelsContract.CONTENT_URI, channel._id);
			context.getContentResolver().notifyChange(channelUri, null);
		}

	}

	public static synchronized void deleteChannel(Context context,
			Channel channel) {
		if (channel != null) {
			if (Log.D()) {
				Log.d(TAG, "deleteChannel account=" + channel.account + " id="
						+ channel._id);
			}
			// The later steps need the channel's memberId and _id, which are read from the passed
			// object, so the order among them does not matter; removal from the cache goes through
			// List.remove and therefore Channel's equals.
			DataHelper.deleteData(context, channel);
			getChannels(context).remove(channel);
			MemberCache.deleteMemberById(context, channel.memberId);
			TaskManager.cancelChannelTasks(context, channel);

			Uri channelUri = Uri.withAppendedPath(
					ChannelsContract.CONTENT_URI, channel._id);
			context.getContentResolver().notifyChange(channelUri, null);
		}
	}

	// 测试账户连接
	public static Channel testChannelConnection(Context context, int typeId, Channel channel) {
		if (Log.D()) {
			Log.d(TAG, "testChannel");
		}
		Channel result = null;

		// Only type 101 is tested. Other types return null. The channel's account and stored
		// password must sign in; the channel then carries the new token.
		if (typeId == 101) {
			try {
				// The stored password is decrypted with the account string as the key argument
				// before signing in, and the returned channel is the same object with its token
				// and expiry overwritten.
				AccessTokenResult token = new Weibo().getAccessToken(channel.account,
						CommonUtils.decryptAes(channel.account, channel.password));
				channel.accessToken = token.access_token;
				channel.expireTime = System.currentTimeMillis() + token.expires_in * 900L;
				result = channel;
			} catch (WeiboException e) {
				Log.e(TAG, "testChannel", e);
			}
		}
		return result;
	}

	// 测试账户过期
	public static int checkChannelOutdate(Context context, int typeId, Channel channel) {
		if (Log.D()) {
			Log.d(TAG, "testChannelOutdate");
		}
		// Defaults to 401, so any type other than 101, or a profile that fails to load, reports
		// the channel as unauthorized; only a loaded profile gives 200.
		int result = HttpURLConnection.HTTP_UNAUTHORIZED;

		if (typeId == 101) {
			Profile user = WeiboMessages.loadCurrentProfile(context, channel);
			if (user != null) {
				result = HttpURLConnection.HTTP_OK;
			}
		}
		return result;
	}

	// 加载账户的用户
	private static Profile getChannelUser(Context context, Channel channel) {
		if (Log.D()) {
			Log.d(TAG, "getChannelUser");
		}

		Profile user = null;
		if (channel != null
				&& channel.typeId == 101) {
			user = WeiboMessages.loadCurrentProfile(context, channel);
		}

		return user;
	}

	// 添加通道并保存
	public static synchronized int addChannel(Context context, Channel channel) {
		if (Log.D()) {
			Log.d(TAG, "addChannel");
		}
		// Returns 0 on success, otherwise a string resource id. A connection failure is reported
		// before the duplicate check, and a loaded profile is cached even if the account then
		// turns out to be a duplicate.
		int result = 0;

		int type = channel.typeId;
		String account = channel.account;

		Profile user = channel.profile;
		// A profile already attached to the channel skips the network lookup through
		// getChannelUser.
		if (user == null) {
			user = getChannelUser(context, channel);
		}
		if (user == null) {
			result = R.string.err_channel_connect;
			return result;
		} else {
			WeiboMessages.cacheProfile(context, user);
		}

		if (ChannelManager.hasAccount(context, type, account)) {
			result = R.string.err_channel_hasaccount;
		} else {
			channel.profile = user;
			saveChannel(context, channel);
			getChannels(context).add(channel);
			TaskManager.scheduleChannelTasks(context, channel);
		}

		return result;
	}

	private static boolean hasAccount(Context context, int type, String account) {
		if (Log.D()) {
			Log.d(TAG, "hasAccount");
		}
		if (Log.D()) {
			Log.d(TAG, "typeId=" + type);
		}

		if (Log.D()) {
			Log.d(TAG, "account=" + account);
		}

		ArrayList<Channel> channelsToCheck = ChannelManager
				.getChannels(context);
		if (channelsToCheck == null) {
			return false;
		}
		int count = channelsToCheck.size();

		for (int i = 0; i < count; i++) {
			Channel channel = channelsToCheck.get(i);
			// A duplicate means the same type id and an exactly equal account string.
			if (channel.typeId == type && account.equals(channel.account)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null id and an unknown id both yield null.
	 */
	public static synchronized Channel getChannelById(Context context,
			String channelId) {
		if (channelId == null) {
			return null;
		}

		// 对于Sms通道，特别处理fixedId
		if (channelId.equals("uuid_channel_sms")) {
			return smsChannel;
		}

		ArrayList<Channel> channels = ChannelManager.getChannels(context);
		int count = channels.size();
		for (int i = 0; i < count; i++) {
			Channel channel = channels.get(i);
			if (channelId.equals(channel._id)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Only the first id in inChannelIds is used; a message with no ids resolves to null.
	 */
	public static Channel getChannelByMessage(Context context, UMessage msg) {
		if (msg != null && msg.inChannelIds != null
				&& msg.inChannelIds.size() > 0) {
			return ChannelManager.getChannelById(context,
					msg.inChannelIds.get(0));
		}
		return null;
	}

	/**
	 * With minTime 0 or no timelines nothing changes and nothing is persisted. Example: minTime
	 * 1000 drops a matching range 200..900 and moves a range 500..1500 to start at 1000, with its
	 * minimum id set from minDataId.
	 */
	public static synchronized void updateTimelines(Context context,
			Channel channel, long minTime, String minDataId,
			int maxFetchType) {
		if (channel != null && minTime != 0L && channel.timelines != null) {
			int count = channel.timelines.size();
			for (int i = 0; i < count; i++) {
				Timeline aTimeline = channel.timelines.get(i);
				// Ranges with fetchType 0 or below are purged on every pass; i and count step back
				// so the element shifted into slot i is still examined.
				if (aTimeline.fetchType <= 0) {
					channel.timelines.remove(i);
					i--;
					count--;
				} else if (aTimeline.fetchType == maxFetchType) {
					if (aTimeline.endTime <= minTime) {
						channel.timelines.remove(i);
						i--;
						count--;
					} else if (aTimeline.startTime < minTime) {
						aTimeline.startTime = minTime;
						aTimeline.dataMinId = Long.parseLong(minDataId);
					}
				}
			}
			persistChannel(context, channel);
		}
	}

	/**
	 * Within one fetch type, ranges are kept in descending id order, with adjacent or overlapping
	 * ranges merged. Ranges whose ids or times are inverted are rejected without change.
	 */
	public static synchronized void addTimeline(Context context,
			Channel channel, Timeline newTimeline) {
		if (channel == null || newTimeline == null) {
			return;
		}
		if (newTimeline.dataMaxId < newTimeline.dataMinId
				|| newTimeline.endTime < newTimeline.startTime) {
			return;
		}

		if (Log.D()) {
			Log.d(TAG, "addTimeline channel=" + channel.account + " maxId="
					+ newTimeline.dataMaxId + " minId="
					+ newTimeline.dataMinId);
		}

		// A first range starts a new list and is persisted at once, with no ordering or merge
		// needed.
		if (channel.timelines == null) {
			channel.timelines = new ArrayList<Timeline>();
			channel.timelines.add(newTimeline);
			persistChannel(context, channel);
			return;
		}
		int count = channel.timelines.size();

		int fetchType = newTimeline.fetchType;

		for (int i = 0; i < count; i++) {
			Timeline aTimeline = channel.timelines.get(i);

			if (aTimeline.fetchType <= 0) {
				channel.timelines.remove(i);
				i--;
				count--;
				continue;
			}

			if (aTimeline.fetchType != fetchType) {
				continue;
			}

			// append (to above)
			if (isAfterTimeline(newTimeline, aTimeline)) {
				if (Log.D()) {
					Log.d(TAG, "addTimeline above i=" + i);
				}
				channel.timelines.add(i, newTimeline);
				persistChannel(context, channel);
				return;
			} else if (isBeforeTimeline(newTimeline, aTimeline)) {
				// Wholly below with a gap, so the scan continues toward older ranges.
				continue;
			} else if (isIncluded(newTimeline, aTimeline)) {
				if (Log.D()) {
					Log.d(TAG, "addTimeline included");
				}
				final long MINTUES_30 = 30 * 60 * 1000;
				if (newTimeline.launchTime - aTimeline.launchTime > MINTUES_30) {
					aTimeline.launchTime = newTimeline.launchTime;
				}
				return;
			} else {
				// merge
				if (Log.D()) {
					Log.d(TAG, "addTimeline merge i=" + i + " maxId1="
							+ aTimeline.dataMaxId + " minId1="
							+ aTimeline.dataMinId);
				}
				// Overlapping or adjacent ranges merge into their union. Example: existing
				// 100..200, new 201..300 is neither above (201 > 201 fails) nor below nor
				// included, so it becomes 100..300.
				newTimeline.startTime = Math.min(newTimeline.startTime,
						aTimeline.startTime);
				newTimeline.endTime = Math.max(newTimeline.endTime,
						aTimeline.endTime);
				newTimeline.dataMinId = Math.min(newTimeline.dataMinId,
						aTimeline.dataMinId);
				newTimeline.dataMaxId = Math.max(newTimeline.dataMaxId,
						aTimeline.dataMaxId);
				// The old range is removed and the union re-added from the start, so it can merge
				// with further neighbours; each pass removes one range, so the recursion ends.
				channel.timelines.remove(i);
				addTimeline(context, channel, newTimeline);

				return;
			}
		}

		// append (to last)
		if (Log.D()) {
			Log.d(TAG, "addTimeline append");
		}
		// Reached when the new range lies below every same-type range, or none of its type exist,
		// so it goes last.
		channel.timelines.add(newTimeline);
		persistChannel(context, channel);
	}

	/**
	 * Inclusive on both ends, so an identical range counts as included.
	 */
	private static boolean isIncluded(Timeline newTimeline, Timeline aTimeline) {
		if (newTimeline.dataMaxId <= aTimeline.dataMaxId
				&& newTimeline.dataMinId >= aTimeline.dataMinId) {
			return true;
		}
		return false;
	}

	/**
	 * The +1 treats ranges separated by exactly one id boundary as touching, so they are merged
	 * rather than kept apart.
	 */
	private static boolean isAfterTimeline(Timeline newTimeline,
			Timeline aTimeline) {
		return newTimeline.dataMinId > aTimeline.dataMaxId + 1 ? true : false;
	}

	/**
	 * The −1 mirrors isAfterTimeline: only a gap of at least one id counts as strictly below.
	 */
	private static boolean isBeforeTimeline(Timeline newTimeline,
			Timeline aTimeline) {
		return newTimeline.dataMaxId < aTimeline.dataMinId - 1 ? true : false;
	}

	/**
	 * Replaces the map's contents with per-channel copies of the ranges whose fetchType is
	 * positive, keyed by channel id. Channels with null timelines get no entry, and later edits to
	 * the copies leave the channels unchanged.
	 */
	public synchronized static void copyTimelines(Context context,
			ArrayList<Channel> channels, HashMap<String, ArrayList<Timeline>> timelineMap) {

		timelineMap.clear();
		if (channels != null) {
			int chlCnt = channels.size();
			for (int i = 0; i < chlCnt; i++) {
				Channel aChannel = channels.get(i);
				if (aChannel.timelines != null) {
					ArrayList<Timeline> childs = new ArrayList<Timeline>(
							aChannel.timelines.size());

					int tlCnt = aChannel.timelines.size();
					for (int j = 0; j < tlCnt; j++) {
						Timeline aTimeline = aChannel.timelines.get(j);
						if (aTimeline.fetchType > 0) {
							childs.add(new Timeline(aTimeline));
						}
					}
					timelineMap.put(aChannel._id, childs);
				}
			}
		}
	}

	// 根据帐户加载更多的消息，保证帐户的同步
	public static Timehole getMoreFetchHole(Context context,
			ArrayList<Channel> channels, int lastChannel,
			int lastFetchType, long stopTime, int fetchTypeFlags) {

		// Scanning starts after lastChannel, wrapping to 0 past the end or on a negative value,
		// and then runs only to the end of the list. lastFetchType applies to the first channel
		// scanned and is reset to 0 for each later one.
		int count = channels.size();
		if (count == 0) {
			return null;
		}

		int index;

		if (lastChannel < 0) {
			index = 0;
		} else if (lastChannel < count - 1) {
			index = lastChannel + 1;
		} else {
			index = 0;
		}

		Channel channel;
		for (; index < count; index++, lastFetchType = 0) {
			Timeline aTimeline = null;
			Timeline secTimeline = null;
			int roundFetchType = Integer.MAX_VALUE;
			channel = channels.get(index);
			if (channel != null && channel.timelines != null) {
				int hlCnt = channel.timelines.size();
				for (int j = 0; j < hlCnt; j++) {
					Timeline aHole = channel.timelines.get(j);
					if (aHole == null) {
						continue;
					}
					// Fetch type 6 needs no range, so the first non-null range is enough to return
					// a hole with no timelines.
					if (lastFetchType == 6) {
						return new Timehole("task_fetch_more_online",
								channel._id, lastFetchType, null, null);
					}
					// Only ranges of exactly lastFetchType are candidates, and isFetchTypeValid
					// must accept that type for the channel.
					if (aHole.fetchType == lastFetchType
							&& isFetchTypeValid(channel, fetchTypeFlags,
									aHole.fetchType)) {
						// The first candidate becomes aTimeline. Later candidates replace it until
						// one has startTime at or before stopTime; the next candidate after that
						// is kept as secTimeline. Example: with starts 500 and 400 and stopTime
						// 600, the 500 range is chosen and the 400 range becomes second.
						if (aHole.fetchType < roundFetchType) {
							roundFetchType = aHole.fetchType;
							aTimeline = aHole;
							secTimeline = null;
						} else if (aTimeline != null
								&& aTimeline.startTime <= stopTime) {
							if (secTimeline == null) {
								secTimeline = aHole;
							}
						} else {
							aTimeline = aHole;
							secTimeline = null;
						}
					}
				}

				// The primary range is returned as a copy, while secTimeline is passed as the
				// channel's own object.
				if (aTimeline != null) {
					return new Timehole("task_fetch_more_online",
							channel._id, roundFetchType,
							new Timeline(aTimeline), secTimeline);
				} else {
					continue;
				}
			}
		}

		return null;
	}

	// 根据帐户加载新消息，保证帐户的同步
	public static Timehole getFreshFetchHole(Context context,
			ArrayList<Channel> channels, int lastChannel,
			int lastFetchType, long stopTime, int fetchTypeFlags) {

		// Starts from the channel after lastChannel, wrapping to 0, and returns for the first
		// channel whose adjusted fetch type is positive, so at most one channel is served per
		// call.
		int count = channels.size();
		if (count == 0) {
			return null;
		}

		int index;

		if (lastChannel < 0) {
			index = 0;
		} else if (lastChannel < count - 1) {
			index = lastChannel + 1;
		} else {
			index = 0;
		}

		// A negative type is clamped to 0, which adjustFetchType raises to 1 for type 101
		// channels.
		if (lastFetchType < 0) {
			lastFetchType = 0;
		}

		for (; index < count; index++, lastFetchType = 0) {
			Channel channel = channels.get(index);

			int roundFetchType = adjustFetchType(channel, fetchTypeFlags,
					lastFetchType);
			if (roundFetchType <= 0) {
				continue;
			}
			// Fetch type 6 is returned without looking for a stored range.
			if (roundFetchType == 6) {
				return new Timehole("task_fetch_fresh_online",
						channel._id, roundFetchType, null, null);
			}
			// The first stored range of the chosen type is passed as a copy in the last argument;
			// with none, both timeline arguments are null.
			if (channel.timelines != null) {
				int hlCnt = channel.timelines.size();
				for (int j = 0; j < hlCnt; j++) {
					Timeline aTimeline = channel.timelines.get(j);
					if (aTimeline != null
							&& aTimeline.fetchType == roundFetchType) {
						return new Timehole(
								"task_fetch_fresh_online",
								channel._id, roundFetchType, null,
								new Timeline(aTimeline));
					}
				}
			}

			return new Timehole("task_fetch_fresh_online",
					channel._id, roundFetchType, null, null);
		}

		return null;
	}

	/**
	 * A null channel gives 0, which the caller skips. Type 101 channels are raised to at least 1,
	 * and other types keep the value given.
	 */
	private static int adjustFetchType(Channel channel, int fetchTypeFlags,
			int lastFetchType) {
		if (channel == null) {
			lastFetchType = 0;
		} else if (channel.typeId == 101) {
			if (1 > lastFetchType) {
				lastFetchType = 1;
			}
		}
		return lastFetchType;
	}

	/**
	 * Accepts only type 101 channels, and for them only fetch types 1, 2, 3, 5 and 6; every other
	 * combination is rejected. The flags argument is not consulted.
	 */
	private static boolean isFetchTypeValid(Channel channel,
			int fetchTypeFlags, int fetchType) {
		boolean result = true;
		if (channel.typeId == 101) {
			if (fetchType != 1
					&& fetchType != 3
					&& fetchType != 5
					&& fetchType != 2
					&& fetchType != 6) {

				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
}
