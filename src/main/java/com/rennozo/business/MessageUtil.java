/*
 * Provides the message-side logic behind the folder and detail screens. A static cache keyed by
 * message _id sits in front of MessageStore and CacheStore: getMessage and getMessageById look
 * there first and store what they load, and queryMessages, searchMessages and loadSenderMessages
 * return ids while caching the rows behind them, so later getCachedMessage calls resolve from
 * memory. queryMessages turns folder and notice types into SQL clauses over msgflag1 bits and
 * comma-wrapped id lists, and matchesNotice mirrors the inbox part of those rules for one message
 * held in memory. The bind methods fill row views and turn emotion phrases, mentions, topics and
 * URLs into spans. processTask pushes a pending favorite change to each channel before it updates
 * the store. The cache, the lazily fetched MessageStore and the emotion list are static state
 * shared by all callers; only the cache methods are synchronized.
 */
package com.rennozo.business;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennozo.MessagesOnline;
import com.rennozo.R;
import com.rennozo.app.UserDetail;
import com.rennozo.app.WebViewLocal;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.EmotionStore;
import com.rennozo.storage.MessageStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.DirectCount;
import com.rennozo.channel.weibo.Emotion;
import com.rennozo.data.Channel;
import com.rennozo.data.Folder;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.Profile;
import com.rennozo.data.TaskItem;
import com.rennozo.data.Timehole;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;
import com.rennozo.util.TextSpan;
import com.rennozo.util.SpanParser;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.EmotionCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 消息逻辑的辅助类。
 *
 */
public class MessageUtil {
	static final String logTag = "RennoZo." + MessageUtil.class.getSimpleName();

	/**
	 * Maps message _id to the message object. cacheMessage caps it at 1000 entries, and
	 * messageCacheKeys must always hold exactly the same ids, so every put or remove touches both
	 * collections.
	 */
	private static final HashMap<String, UMessage> messageCache = new HashMap<String, UMessage>();

	/**
	 * Ids of messageCache in the order they were first cached. New ids are only appended at the
	 * tail, so the head is always the oldest entry and the next one to be evicted.
	 */
	private static final LinkedList<String> messageCacheKeys = new LinkedList<String>();

	/**
	 * Set on the first getMessageStore call and reused afterwards. queryMessages calls
	 * MessageStore.getInstance directly instead.
	 */
	private static MessageStore messageStore = null;

	private static MessageStore getMessageStore(Context context) {
		if (messageStore == null) {
			messageStore = MessageStore.getInstance(context);
		}
		return messageStore;
	}

	/**
	 * Looks only in memory: gives null for an id that was never cached or has been evicted, and
	 * never falls back to a store.
	 */
	public synchronized static UMessage getCachedMessage(String id) {
		return messageCache.get(id);
	}

	/**
	 * Removes the id from the map and from the key list together so the two stay in step.
	 * LinkedList.remove(Object) scans up to 1000 ids.
	 */
	public synchronized static void removeCachedMessage(String id) {
		if (messageCache.containsKey(id)) {
			messageCache.remove(id);
			messageCacheKeys.remove(id);
		}
	}

	/**
	 * Skips null messages and messages without an _id. Caching an id that is already present swaps
	 * in the new object but keeps the id's place in the key list, so eviction follows
	 * first-insertion order, not recent use.
	 */
	public synchronized static void cacheMessage(UMessage message) {
		if (message != null && message._id != null) {
			UMessage cachedMessage = messageCache.get(message._id);
			if (cachedMessage != null) {
				messageCache.put(message._id, message);
			}
			else {
				// Evict the oldest entry once the cache holds 1000 messages.
				if (messageCacheKeys.size() >= 1000) {
					// Example: with 1000 ids cached, adding a new id X removes the head id from
					// both collections and then appends X, so the size stays at 1000.
					String key = messageCacheKeys.get(0);
					messageCache.remove(key);
					messageCacheKeys.remove(0);
				}

				messageCache.put(message._id, message);
				messageCacheKeys.add(message._id);
			}
		}
	}

	/**
	 * Caches the message only when the map holds a different object for its id, or none at all.
	 * Passing the exact instance that is already cached does nothing.
	 */
	public synchronized static void updateCachedMessage(UMessage message) {
		if (message != null && message._id != null) {
			UMessage cachedMessage = messageCache.get(message._id);
			if (cachedMessage != message) {
				cacheMessage(message);
			}
		}
	}

	/**
	 * Resolves a message by id: first the cache, then the store that matches the folder. The store
	 * result goes to cacheMessage even when it is null; cacheMessage ignores nulls, so a miss is
	 * tried against the store again on the next call.
	 */
	public static UMessage getMessage(Context context, int folderType, String messageId) {
		UMessage uMessage = null;
		if (messageId == null) {
			return uMessage;
		}

		uMessage = getCachedMessage(messageId);
		if (uMessage == null) {
			// Folder type 11 is the private-message folder from createFolders, and it is read from
			// CacheStore's direct messages rather than from MessageStore.
			if (folderType == 11) {
				uMessage = CacheStore.getInstance(context).getDirectMessage(messageId);
			}
			else {
				uMessage = getMessageStore(context).getMessage(folderType, messageId);
			}
			cacheMessage(uMessage);
		}
		return uMessage;
	}

	/**
	 * Same cache-first lookup as getMessage but with no folder type: a cache miss always goes to
	 * MessageStore.findMessageById.
	 */
	public static UMessage getMessageById(Context context, String messageId) {
		if (messageId == null) {
			return null;
		}

		UMessage uMessage = getCachedMessage(messageId);
		if (uMessage == null) {
			uMessage = getMessageStore(context).findMessageById(messageId);
			cacheMessage(uMessage);
		}
		return uMessage;
	}

	/**
	 * Builds the folder tabs in display order. Every list starts with the inbox (type 1). Root
	 * notice types 105 and 101 get only the inbox; any other type gets five folders: 1, 9, 10, 11
	 * and 2. rootNotice must not be null.
	 */
	public static ArrayList<Folder> createFolders(Context context, NoticeItem rootNotice) {
		Resources r = context.getResources();
		ArrayList<Folder> folderList = new ArrayList<Folder>();

		folderList.add(new Folder(1, r.getString(R.string.folder_inbox), R.drawable.emotion));

		if (rootNotice.type == 105 || rootNotice.type == 101) {
			return folderList;
		}

		folderList.add(new Folder(9, r.getString(R.string.folder_atme), R.drawable.at));

		folderList.add(new Folder(10, r.getString(R.string.folder_comment),
			R.drawable.setting_feedback));

		// Private messages: the tab that the new-message flag and the notification of a private
		// message (folder type 11) point at.
		folderList.add(new Folder(11, r.getString(R.string.folder_private), R.drawable.tab_icon_private_dm));

		Folder currentFolder = new Folder(2, r.getString(R.string.folder_favorite), R.drawable.favorite);

		folderList.add(currentFolder);

		return folderList;
	}


	/**
	 * Returns the first folder whose type matches. Type 7 folders must also have a name equal to
	 * extra, so several type 7 folders can coexist and a null extra never matches any of them. For
	 * every other type, extra is ignored.
	 */
	public static Folder findFolder(ArrayList<Folder> folderList, int folderType, String extra) {
		if (folderList == null) {
			return null;
		}

		for (int i = 0; i < folderList.size(); ++i) {
			Folder folder = folderList.get(i);
			if (folderType == folder.type) {
				switch (folderType) {
				case 7: // tag folders also match by name
					if (extra != null && extra.equals(folder.name)) {
						return folder;
					}
					break;
				default:
					return folder;
				}
			}
		}

		return null;
	}

	/**
	 * Passes the cached copy, which is null when the message is not in the cache, together with
	 * the id. The result is whatever markAsRead returns.
	 */
	public static UMessage markMessageRead(Context context, int folderType, String messageId) {
		if (messageId == null) {
			return null;
		}

		UMessage uMessage = getCachedMessage(messageId);

		return getMessageStore(context).markAsRead(folderType, uMessage, messageId);
	}

	/**
	 * Unlike the helpers on either side, this one has no null check on messageId; the value goes
	 * straight to updateStarFlag along with the cached copy.
	 */
	public static UMessage toggleFavorite(Context context, int folderType, String messageId) {
		UMessage uMessage = getCachedMessage(messageId);

		return getMessageStore(context).updateStarFlag(folderType, uMessage, messageId);
	}

	/**
	 * Same pattern as markMessageRead: a null id gives null, otherwise the possibly null cached
	 * copy and the id go to updateCountsById.
	 */
	public static UMessage saveMessageCounts(Context context, int folderType, String messageId) {
		if (messageId == null) {
			return null;
		}

		UMessage uMessage = getCachedMessage(messageId);

		return getMessageStore(context).updateCountsById(folderType, uMessage, messageId);
	}

	/**
	 * Returns 1 for every input; none of the arguments is read.
	 */
	public static int getPriority(Context context, String key, UMessage message) {
		return 1;
	}

	/*******************************************************************************
	* Methods of formatting time as a string.
	******************************************************************************/

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	/**
	 * The formatters are shared statics used by formatTime; the patterns give, for example,
	 * 14:05:09 for timeFormat and 03/07 14:05 for shortTimeFormat.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("MM/dd HH:mm");

	//Merge the given time format to a string for displaying.
	public static String formatTime(long time) {
		// Picks a pattern by age. Over ten days gives yyyy.MM.dd, and over one day gives MM/dd
		// HH:mm. Within the last day it gives MM/dd HH:mm when the date falls on yesterday's day
		// of month and HH:mm:ss otherwise. Example: a message from 23:50 viewed at 00:10 is 20
		// minutes old but dated yesterday, so it shows as MM/dd HH:mm.
		Date date = new Date(time);

		Calendar calLastDay = Calendar.getInstance();   //yesterday
		calLastDay.add(Calendar.DATE, -1);
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);

		SimpleDateFormat dateFormatter = null;
		// 24*60*60*1000*10 is 864,000,000 ms, which is ten days; the product still fits in an int,
		// and the comparison is done in long.
		if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000 * 10) {
			dateFormatter = dateFormat;
		}
		else if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000) {
			dateFormatter = shortTimeFormat;
		}
		else if (calLastDay.get(Calendar.DATE) == calDate.get(Calendar.DATE)) {
			dateFormatter = shortTimeFormat;
		}
		else {
			dateFormatter = timeFormat;
		}

		return dateFormatter.format(date);
	}



	/*******************************************************************************
	* Methods of binding with a reply view.
	******************************************************************************/

	//Bind the  XML view to a reply view.
	public static void bindReplyView(Context context, View parent, UMessage message, ResourceLoader emotionLoader) {
		// Empty defaults keep the views cleared when the nickname or body is missing.
		String nickName = "";
		String timestamp = "";
		String body = "";
		boolean verified = false;
		int textSize = AppStatusUtil.getFontSize(context);
		// The time text uses 14/15 of the user's font size in integer math; for example, 16 gives
		// 224 / 15 = 14.
		int smallTextSize = textSize * 14 / 15;

		if (message != null) {
			if (message.nickName != null) {
				nickName = message.nickName;
			}

			timestamp = MessageUtil.formatTime(message.messageTime);

			if (message.body != null) {
				body = message.body;
			}

			if (message.senderInfo != null) {
				verified = message.senderInfo.verified;
			}
		}

		// The parent view must contain txt_nickname, txt_time, txt_content, img_v and
		// txt_content1.
		TextView txtNickname = (TextView)parent.findViewById(R.id.txt_nickname);
		txtNickname.setTextSize(textSize);

		TextPaint tp = txtNickname.getPaint();
		if (tp != null) {
			tp.setFakeBoldText(true);
		}

		txtNickname.setText(nickName);

		TextView txtTime = (TextView)parent.findViewById(R.id.txt_time);
		txtTime.setTextSize(smallTextSize);
		txtTime.setText(timestamp);

		TextView txtBody = (TextView)parent.findViewById(R.id.txt_content);
		txtBody.setTextSize(textSize);
		// The raw body is shown first. bindEmotionText then replaces it with a SpannableString
		// carrying image spans, or returns early and leaves the raw text when the parser gives
		// null.
		txtBody.setText(body);
		Channel channel = ChannelManager.getChannelByMessage(context, message);
		bindEmotionText(context, channel, body, txtBody, emotionLoader);

		ImageView imgWeibov = (ImageView)parent.findViewById(R.id.img_v);
		// INVISIBLE still reserves the badge's space, so the nickname layout does not shift
		// between verified and unverified senders.
		if (verified) {
			imgWeibov.setVisibility(View.VISIBLE);
		}
		else {
			imgWeibov.setVisibility(View.INVISIBLE);
		}


		// Without a "repComment" field the reply refers to the original message, else to that comment.
		String relatedContent = message.getAppField("repComment");
		String relatedBody = body;

		TextView txtRelatedBody = (TextView)parent.findViewById(R.id.txt_content1);
		txtRelatedBody.setTextSize(textSize);

		// With no repComment field the reply quotes the body of the original message, so message
		// and message.orgMsg must both be non-null on this path.
		if (relatedContent == null) {
			relatedBody = "回复我的微博: " + message.orgMsg.body;
		}
		else {
			try {
				// The field holds a JSON Comment. If parsing fails, the error is logged and
				// relatedBody keeps the reply's own body.
				Comment comment = CommonUtils.fromJson(relatedContent, Comment.class);
				relatedBody = "回复我的评论: " + comment.text;
			} catch (IOException e) {
				if (Log.E()) {
					Log.e(logTag, e.getMessage(), e);
				}
			}
		}
		// The related view is always shown here, whereas bindMessageView hides it when there is no
		// original message.
		txtRelatedBody.setVisibility(View.VISIBLE);
		txtRelatedBody.setText(relatedBody);
		bindEmotionText(context, channel, relatedBody, txtRelatedBody, emotionLoader);
	}

	public static void bindMessageView(Context context, View parent, UMessage message, ResourceLoader emotionLoader) {
		String nickName = "";
		String timestamp = "";
		String body = "";
		String source = "";
		String countComment = "";
		String countForward = "";
		boolean verified = false;
		int textSize = AppStatusUtil.getFontSize(context);
		int smallTextSize = textSize * 14 / 15;
		int mediumTextSize = textSize * 12 / 15;

		if (message != null) {
			if (message.nickName != null) {
				nickName = message.nickName;
			}

			timestamp = MessageUtil.formatTime(message.messageTime);

			if (message.body != null) {
				body = message.body;
			}

			if (message.senderInfo != null) {
				verified = message.senderInfo.verified;
			}

			// The source field may hold an anchor tag; extractSourceName keeps its link text. The
			// prefixed result is then cut to 15 characters. Example: a 20-character name after the
			// 3-character prefix keeps only the first 12 characters of the name.
			String app_info = message.getAppField("source");
			if (app_info != null) {
				source = "来自 " + extractSourceName(app_info);
				if (source.length() > 15) {
					source = source.substring(0, 15);
				}
			}

			// The counts are shown even when they are zero, for example as the label followed by
			// 0.
			countComment = "评论 " + message.countComment;
			countForward = "转发 " + message.countForward;
		}

		TextView txtNickname = (TextView)parent.findViewById(R.id.txt_nickname);
		txtNickname.setTextSize(textSize);

		TextPaint tp = txtNickname.getPaint();
		if (tp != null) {
			tp.setFakeBoldText(true);
		}

		txtNickname.setText(nickName);

		TextView txtTime = (TextView)parent.findViewById(R.id.txt_time);
		txtTime.setTextSize(smallTextSize);
		txtTime.setText(timestamp);

		TextView txtBody = (TextView)parent.findViewById(R.id.txt_content);
		txtBody.setTextSize(textSize);
		txtBody.setText(body);
		Channel channel = ChannelManager.getChannelByMessage(context, message);
		bindEmotionText(context, channel, body, txtBody, emotionLoader);

		TextView txtSource = (TextView)parent.findViewById(R.id.txt_source);
		txtSource.setTextSize(mediumTextSize);
		txtSource.setText(source);

		TextView txtCountComment = (TextView)parent.findViewById(R.id.txt_count_comment);
		txtCountComment.setTextSize(mediumTextSize);
		txtCountComment.setText(countComment);

		TextView txtCountForward = (TextView)parent.findViewById(R.id.txt_count_forward);
		txtCountForward.setTextSize(mediumTextSize);
		txtCountForward.setText(countForward);

		ImageView imgWeibov = (ImageView)parent.findViewById(R.id.img_v);
		if (verified) {
			imgWeibov.setVisibility(View.VISIBLE);
		}
		else {
			imgWeibov.setVisibility(View.INVISIBLE);
		}

		// message may be null on this path, hence the guard. With no original message the quoted
		// view uses GONE, so it takes no space in the row.
		UMessage orgMsg = null;
		if (message != null) {
			orgMsg = message.orgMsg;
		}

		TextView txtRefBody = (TextView)parent.findViewById(R.id.txt_content1);
		txtRefBody.setTextSize(textSize);

		if (orgMsg == null) {
			txtRefBody.setVisibility(View.GONE);
		}
		else {
			txtRefBody.setVisibility(View.VISIBLE);
			String orgBody = "@" + orgMsg.nickName + ":" + orgMsg.body;
			txtRefBody.setText(orgBody);
			bindEmotionText(context, channel, orgBody, txtRefBody, emotionLoader);
		}
	}

	//Extract the link text from the value of the appfield "source".
	private static String extractSourceName(String field) {
		if (field == null) {
			return null;
		}

		// Returns the text between the first '>' and the next '</a'; if either marker is missing,
		// the whole field comes back unchanged. Example: <a href=x>App</a> gives App.
		int indexStart = field.indexOf('>');
		if (indexStart < 0) {
			return field;
		}

		int indexEnd = field.indexOf("</a", indexStart);
		if (indexEnd < 0) {
			return field;
		}

		return field.substring(indexStart+1, indexEnd);
	}

	/**
	 * The favorite bit is 0x800 (2048) of msgFlag1, the same bit that queryMessages selects for
	 * folder 2.
	 */
	public static boolean isFavorite(UMessage message) {
		return (message != null) && ((message.msgFlag1 & 0x800) == 0x800);
	}

	/**
	 * Bit 2 of msgFlag1. processTask reads it together with the favorite bit to decide whether a
	 * favorite change is pending.
	 */
	public static boolean isMarked(UMessage message) {
		return (message != null) && ((message.msgFlag1 & 2) == 2);
	}

	/**
	 * Bit 1 of msgFlag1. Inbox query type 2 and matchesNotice with excludeRead both exclude
	 * messages with this bit set.
	 */
	public static boolean isRead(UMessage message) {
		if (message != null) {
			return ((message.msgFlag1 & 1) == 1);
		}
		return false;
	}

	/**
	 * Returns the first timeline of the given fetch type whose range from dataMinId to dataMaxId,
	 * both ends inclusive, contains the message's innerId read as a long. Returns null when no
	 * range covers it.
	 */
	public static Timeline findTimeline(ArrayList<Timeline> timelines, UMessage message, int fetchType) {
		long innerId = Long.valueOf(message.innerId);
		int size = timelines.size();
		for (int i = 0; i < size; ++i) {
			Timeline timeline = timelines.get(i);
			if (timeline.fetchType == fetchType && innerId >= timeline.dataMinId && innerId <= timeline.dataMaxId) {
				return timeline;
			}
		}
		return null;
	}

	/**
	 * Fetches the messages missing in the given timehole from the channel.
	 */
	public static ArrayList<String> fetchTimehole(Context context, Timehole timehole, int pageCount) {
		if (timehole == null) {
			return null;
		}

		// Only channels of type 101 are fetched; a missing channel or a channel of any other type
		// gives null.
		Channel channel = ChannelManager.getChannelById(context, timehole.channelId);
		if (channel == null) {
			return null;
		}
		if (channel.typeId != 101) {
			return null;
		}

		Timeline timeline;
		long maxId;
		// With no newer bound (timeline1 is null), maxId is -1 and a fresh timeline starts with an
		// inverted range, min at Long.MAX_VALUE and max at Long.MIN_VALUE. Otherwise the fetch
		// works on a copy of timeline1.
		if (timehole.timeline1 == null) {
			timeline = new Timeline(timehole.fetchType, Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE,
				Long.MIN_VALUE);
			maxId = -1L;
		}
		else {
			// Example: timeline1.dataMinId 5000 gives maxId 4999.
			maxId = timehole.timeline1.dataMinId - 1L;
			timeline = new Timeline(timehole.timeline1);
		}
		// sinceId is timeline2.dataMaxId minus one, or -1 when there is no older timeline; for
		// example, dataMaxId 3000 gives 2999.
		long sinceId = timehole.timeline2 == null ? -1L : timehole.timeline2.dataMaxId - 1L;

		// Fetching more online uses the given page count or one page per 20 stored messages.
		int pages = -1;
		// Example: with pageCount 0 and 45 stored messages in the channel, pages is ceil(45 /
		// 20.0) = 3. Any other timehole leaves pages at -1.
		if (timehole.messageId.equals("task_fetch_more_online") && timehole.fetchType == 6) {
			pages = pageCount > 0 ? pageCount
				: (int) Math.ceil(MessageStore.getInstance(context).countInChannel(timehole.channelId) / 20.0F);
		}

		// The timeline is added to the channel only when loadTimeline returns a list; a null
		// result adds nothing and is passed back to the caller.
		ArrayList<String> resultList = WeiboMessages.loadTimeline(context, channel, maxId, sinceId, timeline,
			timehole.timeline2, pages);
		if (resultList != null) {
			ChannelManager.addTimeline(context, channel, timeline);
		}
		return resultList;
	}

	/**
	 * Decides in memory whether one message belongs under a notice, using the same flag bits as
	 * the inbox filter of queryMessages. Returns false for a null message, for any folder other
	 * than 1, and for notice types without a case here, such as 501, 105 and 802.
	 */
	public static boolean matchesNotice(Context context, int folderType, int noticeType, String targetId,
			UMessage message, boolean excludeRead) {
		boolean matched = false;
		// Only inbox (folder 1) messages can match. They must not carry bit 4 or 0x400, and with
		// excludeRead they must not carry bit 1. This mirrors the inbox filter in queryMessages.
		if (message != null && folderType == 1 && (message.msgFlag1 & 4) == 0 && (message.msgFlag1 & 0x400) == 0
			&& (!excludeRead || (message.msgFlag1 & 1) == 0)) {
			switch (noticeType) {
			case 101:
				// Notice 101 needs bit 0x1000 (4096), the bit that queryMessages adds for rootType
				// 101.
				matched = (message.msgFlag1 & 0x1000) != 0;
				break;
			case 102:
				// Notices 102 and 103 test plain list membership of targetId; a null list leaves
				// the result false.
				if (message.zoneIds != null) {
					matched = message.zoneIds.contains(targetId);
				}
				break;
			case 103:
				if (message.inChannelIds != null) {
					matched = message.inChannelIds.contains(targetId);
				}
				break;
			case 104: {
					// The notice target is a member id. A type 1 member matches by its channel id,
					// and types 2 and 3 match by sender account. Both checks run only when the
					// member is known and inChannelIds is non-null.
					Member member = MemberCache.getMember(context, targetId);
					if (member != null && message.inChannelIds != null) {
						if (member.memberType == 1) {
							matched = message.inChannelIds.contains(member.channelId);
						}
						else if ((member.memberType == 2 || member.memberType == 3) && message.sender != null) {
							matched = message.sender.equals(member.account);
						}
					}
				}
				break;
			case 201:
			case 401:
				matched = true;
				break;
			case 202:
				if (message.appTypes != null) {
					// targetId is parsed with Integer.valueOf, which throws NumberFormatException
					// when it is not a number. The lookup then compares Integer objects against
					// the appTypes collection.
					matched = message.appTypes.contains(Integer.valueOf(targetId));
				}
				break;
			default:
				break;
			}
		}
		return matched;
	}


	/**
	 * Gets the ids of the local messages which belong to the given folder and notice.
	 *
	 * @param queryType The type of query.
	 * @param args Folder type, notice type, target id, the time or count bound and, for tag folders, the tag.
	 * @param updown 2 to page towards older messages, 3 towards newer ones.
	 * @param rec The depth of recursion.
	 * @return A list of message ids, or null.
	 */

	public static ArrayList<String> queryMessages(Context context, int queryType, String[] args, int updown, int rec) {
		if (Log.D()) {
			Log.d(logTag, "queryMessages args = " + args + ", args.length = " + args.length);
		}
		ArrayList<String> resultList = null;

		// After five levels of the retry at the end of this method, the result is an empty list
		// rather than null.
		if (rec >= 5) {
			return new ArrayList<String>(0);
		}

		// Needs at least the folder type, notice type, target id and bound; fewer arguments give
		// null.
		if (args == null || args.length < 4) {
			return resultList;
		}

		// Integer.valueOf throws NumberFormatException when args[0] or args[1] is not a number.
		int folderType = Integer.valueOf(args[0]);
		int rootType = Integer.valueOf(args[1]);
		String rootArgs = args[2];
		if (Log.D()) {
			Log.d(logTag, "queryMessages folderType = " + folderType + ", noticeType = " + rootType 
				+ ", targetId = " + rootArgs);
		}

		ArrayList<String> selectionExp = new  ArrayList<String>();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		// Defaults: newest first by messagetime, at most 50 rows.
		String orderBy = "messagetime";
		String limit = "50";
		boolean descending = true;

		boolean timeBound = false;
		// Paging down (2) keeps rows at or before args[3]; paging up (3) keeps rows at or after
		// it, allows 500 rows and sorts ascending. Folder 11 never gets a bound, and folder 2 gets
		// none when paging down. timeBound records that selectionExp[0] is the bound, which cases
		// 105 and 802 rewrite later. Any other updown value adds no bound.
		if (updown == 2) {      //down
			// Direct and favorite folders get no time bound.
			if (folderType != 11 && folderType != 2) {
				selectionExp.add("messagetime<=?");
				selectionArgs.add(args[3]);
				timeBound = true;
			}
		}
		else if (updown == 3 && folderType != 11) {
			timeBound = true;
			selectionExp.add("messagetime>=?");
			selectionArgs.add(args[3]);
			limit = "500";
			descending = false;
		}

		switch (folderType) {
		case 1: {
				// Bit masks on msgflag1: 1028 is 1024|4 and 1029 adds bit 1. queryType 2 therefore
				// also drops read messages (isRead tests bit 1). matchesNotice excludes the
				// same bits 4 and 0x400.
				selectionExp.add("msgflag1&" + (queryType == 2 ? 1029 : 1028) + "=0");
				// The inbox excludes app type 118, which folder 9 selects exclusively. The appid
				// clause is matched literally.
				selectionExp.add("appid = 10500105");
				selectionExp.add("apptypes not like '%,118,%'");
			}
			break;
		case 9: {
				selectionExp.add("apptypes like '%,118,%'");
			}
			break;
		case 10: {
				// queryType 2 gives msgflag1&1=0 and drops read messages; otherwise the clause is
				// msgflag1&0=0, which every row satisfies, so it adds no filter.
				selectionExp.add("msgflag1&" + (queryType == 2 ? 1 : 0) + "=0");
				selectionExp.add("apptypes like '%,113,%'");
			}
			break;
		case 2: {
				// Folders 2, 3, 4, 5, 7 and 8 exclude bit 1024 and then require one more
				// condition: bit 2048, 8, 16 or 4, a tag, or bit 8192. Folder 6 is the reverse and
				// requires bit 1024.
				selectionExp.add("msgflag1&1024=0");
				selectionExp.add("msgflag1&2048=2048");
			}
			break;
		case 3: {
				selectionExp.add("msgflag1&1024=0");
				selectionExp.add("msgflag1&8=8");
			}
			break;
		case 4: {
				selectionExp.add("msgflag1&1024=0");
				selectionExp.add("msgflag1&16=16");
			}
			break;
		case 5: {
				selectionExp.add("msgflag1&1024=0");
				selectionExp.add("msgflag1&4=4");
			}
			break;
		case 6: {
				selectionExp.add("msgflag1&1024=1024");
			}
			break;
		case 7: {
				// Tag folders need a fifth argument, the tag, which is matched as ,tag, inside the
				// comma-wrapped tags column. For example, tag a matches ,x,a,y, but not ,ab,.
				if (args.length != 5) {
					return null;
				}
				selectionExp.add("msgflag1&1024=0");
				selectionExp.add("tags like ?");
				selectionArgs.add("%," + args[4]+ ",%");
			}
			break;
		case 8: {
				selectionExp.add("msgflag1&1024=0");
				selectionExp.add("msgflag1&8192=8192");
			}
			break;
		// Folder 11 adds no folder clause; it is filtered only by the notice cases below.
		case 11: {
			}
			break;
		default:
			return null;
		}

		switch (rootType) {
		case 101: {
				// Requires bit 4096 (0x1000), as matchesNotice does for notice 101; folder 11 is
				// not filtered by this bit.
				if (folderType != 11) {
					selectionExp.add("msgflag1&4096=4096");
				}
			}
			break;
		case 103: {
				// Folder 11 rows are filtered by their single channelid column, while other
				// folders match a comma-wrapped inchannelids list.
				if (folderType == 11) {
					selectionExp.add("channelid = ?");
					selectionArgs.add(rootArgs);
				}
				else {
					selectionExp.add("inchannelids like ?");
					selectionArgs.add("%," + rootArgs + ",%");
				}
			}
			break;
		case 102: {
				selectionExp.add("zoneids like ?");
				selectionArgs.add("%," + rootArgs + ",%");
			}
			break;
		case 105:
		case 802: {
				// Order by the forward or the comment count instead of the time.
				orderBy = null;

				// rootArgs 112 sorts by forward count and 113 by comment count; any other value
				// gives null. When a bound was added, selectionExp[0] switches from messagetime to
				// that count column, so args[3] is then compared as a count. Example: updown 2
				// with 113 turns messagetime<=? into countcomment<=?.
				if (String.valueOf(112).equals(rootArgs)) {
					if (timeBound && updown == 2) {  //down
						selectionExp.set(0, "countforward<=?");
					}
					else if (timeBound && updown == 3) {
						selectionExp.set(0, "countforward>=?");
					}
					orderBy = "countforward";
				}
				else if (String.valueOf(113).equals(rootArgs)) {
					if (timeBound && updown == 2) {  //down
						selectionExp.set(0, "countcomment<=?");
					}
					else if (timeBound && updown == 3) {
						selectionExp.set(0, "countcomment>=?");
					}
					orderBy = "countcomment";
				}
				else {
					return null;
				}
			}
			break;
		case 202: {
				selectionExp.add("apptypes like ?");
				selectionArgs.add("%," + rootArgs + ",%");
			}
			break;
		// Notices 201, 401 and 501 add no clause and keep the folder rows as they are.
		case 201:
		case 401:
		case 501: {
			}
			break;
		case 104: {
				// A type 1 member filters by its channel. Types 2 and 3 filter by channel and by
				// sender account, adding two placeholders and two arguments. An unknown member or
				// any other member type gives null.
				Member member = MemberCache.getMember(context, rootArgs);
				if (member != null) {
					if (member.memberType == 1) {
						selectionExp.add("inchannelids like ?");
						selectionArgs.add("%," + member.channelId + ",%");
					}
					else if (member.memberType == 2 || member.memberType == 3) {
						selectionExp.add("inchannelids like ?");
						selectionExp.add("sender=?");
						selectionArgs.add("%," + member.channelId + ",%");
						selectionArgs.add(member.account);
					}
					else {
						return null;
					}
				}
				else {
					return null;
				}
			}
			break;
		default:
			return null;
		}

		// Joins the clauses as (a) and (b) and so on. A single clause is used without parentheses,
		// and no clauses give an empty selection. Example: x=1 and y=2 become (x=1) and (y=2).
		String selection = "";
		int count = selectionExp.size();
		if (count == 1) {
			selection = selectionExp.get(0);
		}
		else {
			StringBuilder sBuilder = new StringBuilder();
			if (selectionExp.size() > 0) {
				sBuilder.append('(').append(selectionExp.get(0)).append(')');
				for (int i = 1; i < count; ++i) {
					sBuilder.append(" and (").append(selectionExp.get(i)).append(')');
				}
			}
			selection = sBuilder.toString();
		}

		// Each case above adds one argument per ? it writes, so args2 matches the placeholders in
		// selection; it stays null when there are none.
		String[] args2 = null;
		count = selectionArgs.size();
		if (count > 0) {
			args2 = new String[count];
			selectionArgs.toArray(args2);
		}

		if (orderBy == null) {
			orderBy = "messagetime";
		}

		// The direction is applied after the ordering column has been chosen, so the count
		// orderings are also descending unless paging up.
		if (descending) {
			orderBy += " desc";
		}

		MessageStore store = MessageStore.getInstance(context);
		ArrayList<UMessage> list = null;
		// Query types 1 and 2 read the inbox, 3 reads the archive with no limit, 4 reads the trash
		// and 6 reads the direct-message list. Any other value leaves list null, so the method
		// returns null.
		switch (queryType) {
		case 1:
		case 2: {
				list = store.queryInboxMessages(selection, args2, orderBy, limit);
			}
			break;
		case 3: {
				list = store.queryArchiveMessages(selection, args2, orderBy, null);//The limit is ignored.
			}
			break;
		case 4: {
				list = store.queryTrashMessages(selection, args2, orderBy, limit);
			}
			break;
		case 6: {
				// The direct-message list is read from CacheStore and ignores orderBy and limit.
				// Entries whose channel is unknown are dropped. When sorting ascending, each uuid
				// is inserted at the front, so the ids still come back newest first.
				ArrayList<DirectCount> countList = CacheStore.getInstance(context).getDirectList(selection, args2);
				resultList = new ArrayList<String>();
				if (countList == null) {
					return resultList;
				}
				for (int i = 0, size = countList.size(); i < size; ++i) {
					DirectCount item = countList.get(i);
					if (item != null &&
						ChannelManager.getChannelById(context, item.channelId) != null) {
						if (descending) {
							resultList.add(item.uuid);
						}
						else {
							resultList.add(0, item.uuid);
						}
					}
				}
				return resultList;
			}
		default:
			break;
		}

		if (Log.D()) {
			Log.d(logTag, "queryMessages list = " + list);
		}

		if (list == null) {
			return null;
		}

		count = list.size();
		resultList = new ArrayList<String>(count);
		// Keeps only rows with a known channel and an _id, and caches each one not yet in the
		// cache. Ascending rows are inserted at the front, so the result is newest first on both
		// paging paths.
		for (int i = 0; i < count; ++i) {
			UMessage message = list.get(i);
			if (ChannelManager.getChannelByMessage(context, message) != null &&
				message != null && message._id != null) {
				if (getCachedMessage(message._id) == null) {
					cacheMessage(message);
				}
				if (descending) {
					resultList.add(message._id);
				}
				else {
					resultList.add(0, message._id);
				}
			}
		}

		if (resultList.size() == 0 && list.size() > 1) { // nothing usable here: go on with older messages
			// When a page had more than one row and all of them were dropped, the query repeats
			// downward from the last row's messagetime, up to the depth limit. args[3] is
			// overwritten, so the caller's array keeps the new bound afterwards. A page of exactly
			// one dropped row returns an empty list without retrying.
			args[3] = String.valueOf(list.get(list.size() - 1).messageTime);
			resultList = queryMessages(context, queryType, args, 2, rec + 1);
		}

		return resultList;
	}

	/**
	 * @param member The newly added member.
	 */
	public static void addMember(Context context, Member member) {
		// A null member does nothing; otherwise the store sets notice flags on messages by this
		// member's sender.
		if (member != null) {
			getMessageStore(context).setNoticeFlagsBySender(member);
		}
	}

	/**
	 * @param member The removed member.
	 */
	public static void removeMember(Context context, Member member) {
		// The counterpart of addMember, passing the member to clearNoticeFlagsBySender.
		if (member != null) {
			getMessageStore(context).clearNoticeFlagsBySender(member);
		}
	}

	/**
	 * Maps a folder to a queryMessages query type: the inbox uses 2 for timeholes (which also
	 * excludes read messages) and 1 otherwise. Unknown folders give 0.
	 */
	public static int mapFolderType(int folderType, boolean isTimehole) {
		// Folders 2, 3, 4, 5, 7 and 8 map to 3 (queryArchiveMessages), 6 maps to 4
		// (queryTrashMessages), 9 and 10 map to 1, and 11 maps to 6 (the CacheStore direct list).
		switch (folderType) {
		case 1:
			return isTimehole ? 2 : 1;
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			return 3;
		case 6:
			return 4;
		case 9:
		case 10:
			return 1;
		case 11:
			return 6;
		default:
			return 0;
		}
	}

	/**
	 * Applies a queued favorite change, first to the remote channels and then locally. Returns -1
	 * when the task does not apply: bad task or type, no channels, message missing, flags not in
	 * the pending state, or innerId 0. Returns 0 when a channel call or the local update fails,
	 * and the task stays queued. Returns 1 after success, when the task has been removed.
	 */
	public static int processTask(Context context, int folderType, TaskItem task, ArrayList<Object> actualArgs) {
		if (task == null || task.id == null || task.content == null) {
			return -1;
		}

		if (task.taskType != 1 && task.taskType != 2) {
			return -1;
		}

		if (actualArgs == null) {
			return -1;
		}

		String messageId = task.content;
		// Task type 1 adds a favorite and type 2 removes one. task.content holds the message id.
		boolean favoriting = task.taskType == 1 ? true : false;

		UMessage message = MessageUtil.getMessage(context, folderType, messageId);
		if (message == null) {
			return -1;
		}

		// Adding requires the favorite bit to be set and the marked bit clear; removing requires
		// marked set and favorite clear. Any other combination returns -1.
		if (favoriting) {
			if (MessageUtil.isMarked(message)) {
				return -1;
			}
			if (!MessageUtil.isFavorite(message)) {
				return -1;
			}
		}
		else {
			if (!MessageUtil.isMarked(message)) {
				return -1;
			}
			if (MessageUtil.isFavorite(message)) {
				return -1;
			}
		}

		final int size = actualArgs.size();
		if (size == 0) {
			return -1;
		}

		long mid = message.getInnerId();
		if (mid == 0) {
			return -1;
		}

		Object result = null;
		boolean bResult = false;

		// actualArgs must hold Channel objects. They are called in order, and the first
		// non-Boolean or false result returns 0, after the earlier channels have already been
		// changed.
		for (int i = 0; i < size; ++i) {
			Channel channel = (Channel)actualArgs.get(i);
			if (favoriting) {
				result = WeiboMessages.createFavorite(context, channel, mid);
			}
			else {
				result = WeiboMessages.destroyFavorite(context, channel, mid);
			}

			if (result instanceof Boolean) {
				bResult = (Boolean)result;
			}
			else {
				return 0;
			}

			if (!bResult) {
				return 0;
			}
		}

		// The local flag is set only after every channel call succeeded, and the task is removed
		// only when setOptionFlag returns a message.
		UMessage resultMessage = getMessageStore(context).setOptionFlag(folderType, message, favoriting);
		if (resultMessage != null) {
			TaskQueueManager.getInstance(context).removeTask(task.id);
		}
		else {
			return 0;
		}

		return 1;
	}

	/**
	 * Replaces bracketed emotion phrases with images. A phrase found in the emotion list gets an
	 * ImageSpan at once when its drawable loads. Otherwise it is queued on emotionLoader with this
	 * view, the spannable, the span and drawableLoader. Unknown phrases stay as text. A null parse
	 * leaves the view as it was, and no spans sets the plain text.
	 */
	public static void bindEmotionText(Context context, Channel channel, String text, final TextView textView, final ResourceLoader emotionLoader) {

		ArrayList<Emotion> emotionList = new ArrayList<Emotion>();

		ArrayList<TextSpan> spans = SpanParser.parseBrackets(text);
		if (spans == null) {
			return;
		}

		final SpannableString ss = new SpannableString(text);

		int count = spans.size();

		if(count <= 0)
		{
			textView.setText(ss);
			
			return;
		}

		// The view's tag already refers to ss before any emotion task is queued with this view.
		textView.setTag(ss);
		for (int i = 0; i < count; ++i) {
			TextSpan currentLink = spans.get(i);

			int type = currentLink.getType();
			String body = currentLink.getText();

			if (type == TextSpan.TYPE_EMOTICON) {
				Emotion emotion = findEmotion(context, channel, body);
				if (emotion == null) {
					continue;
				}

				Drawable d = ImageUtils.loadEmotion(context, emotion.url);
				if(d != null)
				{
					// The drawable gets bounds at its intrinsic size; a drawable with empty bounds
					// draws nothing in the span.
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					ImageSpan image = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
					// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the image
					// span.
					ss.setSpan(image, currentLink.getStart(), currentLink.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);									
				}
				else
				{
					if (Log.D()) 
					{
						Log.d(logTag, "emotion need add to task emotion = " + emotion.phrase);
					}
					
					emotionLoader.addEmotionTask(channel, emotion, textView, ss, currentLink, drawableLoader);					
				}
			}
		}

		// Sets the view's text once all spans are attached to ss.
		textView.setText(ss);
		if (Log.D()) {
			Log.d(logTag, "equal=" + (ss == textView.getText()));
		}
	}

	/**
	 * Like bindEmotionText, but also turns mentions, topics and URLs into ClickableSpans. user,
	 * when given, is serialized to JSON for the user screen, and stays null if that fails. channel
	 * must not be null, because its _id is read for every span.
	 */
	public static void bindLinkedText(final Context context, final Channel channel, String text, final String userId, final TextView textView, final ResourceLoader emotionLoader, Profile user) {

		ArrayList<Emotion> emotionList = new ArrayList<Emotion>();

		ArrayList<TextSpan> spans = SpanParser.parseSpans(text);

		final SpannableString ss = new SpannableString(text);

		int count = spans.size();

		if(count <= 0)
		{
			textView.setText(ss);
			
			return;
		}

		textView.setTag(ss);
		for (int i = 0; i < count; ++i) {
			TextSpan currentLink = spans.get(i);

			int type = currentLink.getType();
			final String body = currentLink.getText();

			final String id = channel._id;

			if (Log.D()) {
				Log.d(logTag, "link_body = " + body);
			}

			if (type == TextSpan.TYPE_MENTION) {
				String userProfile = null;
				if (user != null) {
					try {
						userProfile = CommonUtils.toJson(user);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				final String profileJson = userProfile;

				ClickableSpan mentionSpan = new ClickableSpan() {
					String nick = body;
					Context parent = context;
					String CHO_ID = id;
					String userProfile = profileJson;

					// An empty updateDrawState keeps mention and URL text in the view's normal
					// paint, without the default link colour or underline.
					@Override
					public void updateDrawState(TextPaint ds) {
					}

					@Override
					public void onClick(View widget) {
						if(Log.D()) Log.d(MessageUtil.logTag, "usermessage");
						Intent msgDetail = new Intent(parent, UserDetail.class);
						// The first character of the matched text is dropped. An empty nick throws here.
						msgDetail.putExtra("ExtraUserId", nick.substring(1));
						msgDetail.putExtra("ExtraChannelId", CHO_ID);
						msgDetail.putExtra("ExtraMsgUserProfile", userProfile);
						parent.startActivity(msgDetail);
					}
				};
				ss.setSpan(mentionSpan, currentLink.getStart(), currentLink.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if (type == TextSpan.TYPE_EMOTICON) {
				if (Log.D()) {
					Log.d(logTag, "emotion currentlink.head = " + currentLink.getStart() + ", currentlink.tail = " + currentLink.getEnd() + ", currentlink.body = " + currentLink.getText());
				}

				Emotion emotion = findEmotion(context, channel, body);
				if (emotion == null) {
					continue;
				}

				Drawable d = ImageUtils.loadEmotion(context, emotion.url);
				if (d != null) {
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					ImageSpan image = new ImageSpan(d,ImageSpan.ALIGN_BOTTOM);
					if (Log.D()) {
						Log.d(logTag, "emotion emotion = " + emotion.phrase + ", url = " + emotion.url + ", d = " + d);
					}
					ss.setSpan(image, currentLink.getStart(), currentLink.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else {
					if (Log.D()) {
						Log.d(logTag, "emotion need add to task emotion = " + emotion.phrase);
					}

					emotionLoader.addEmotionTask(channel, emotion, textView, ss, currentLink, drawableLoader);
				}
			}
			else if (type == TextSpan.TYPE_TOPIC) {
				ss.setSpan(new ClickableSpan() {
					String cap = body;
					Context parent = context;
					String uid = userId;
					Channel targetChannel = channel;

					@Override
					public void onClick(View widget) {
						if(Log.D()) Log.d(MessageUtil.logTag, "launchTrendMessages");
						// Removes every '#' for extra_name, while extra_trend_name keeps the
						// matched text; for example, #abc# gives abc.
						String name = cap.replace("#", "");
						Intent intent = new Intent(parent, MessagesOnline.class);
						intent.putExtra("extra_notice_type", 104);
						intent.putExtra("extra_target_id", uid);
						intent.putExtra("extra_name", name);
						intent.putExtra("extra_trend_name", cap);
						intent.putExtra("ExtraChannelId", targetChannel._id);
						intent.putExtra("extra_type", 3);
						parent.startActivity(intent);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						// Topics are drawn opaque light blue with no underline, because the
						// default link styling is not applied.
						ds.setARGB(255, 155, 155, 255);
					}
				}, currentLink.getStart(), currentLink.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if (type == TextSpan.TYPE_URL) {
				if (Log.D()) {
					Log.d(logTag, "http");
				}

				ss.setSpan(new ClickableSpan(){
					Context parent = context;
					String http = body;

					@Override
					public void updateDrawState(TextPaint ds) {
					}

					/**
					 * Links open in WebViewLocal with the stored url rather than in an outside
					 * viewer.
					 */
					@Override
					public void onClick(View widget) {
						if(Log.D()) Log.d(MessageUtil.logTag, "URLSpan.onClick");
						Intent intent = new Intent(parent, WebViewLocal.class);
						intent.putExtra("extra_url", http);
						parent.startActivity(intent);
					}
				}, currentLink.getStart(), currentLink.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(ss);
		// LinkMovementMethod is needed for taps on the text to reach the ClickableSpans' onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * One EmotionSpanSetter instance is passed with every queued emotion task from both bind
	 * methods.
	 */
	private static EmotionCallback drawableLoader = new EmotionSpanSetter();

	/**
	 * Once loadEmotions has set a non-null list, it is kept for the life of the process and shared
	 * by all channels.
	 */
	private static ArrayList<Emotion> emotions = null;


	/**
	 * Exact-phrase linear search over the shared list; returns the first match or null.
	 */
	private static Emotion findEmotion(Context context, Channel channel, String phrase) {
		emotions = loadEmotions(context, channel);
		for (Emotion em : emotions) {
			if (!em.phrase.equals(phrase)) {
				continue;
			}
			if (Log.D()) {
				Log.d(logTag, "emotions em = " + em.url);
			}
			return em;
		}
		if (Log.D()) {
			Log.d(logTag, "getEmotion emotion = null !!!!!!!!!!");
		}
		return null;
	}

	/**
	 * Reads EmotionStore only while the cached list is null. The channel argument is not read, so
	 * every channel shares one list.
	 */
	private static ArrayList<Emotion> loadEmotions(Context context, Channel channel) {
		if (emotions != null) {
			return emotions;
		}
		if (Log.D()) {
			Log.d(logTag, "getLocalEmotions !!!!!!!!!!");
		}
		EmotionStore store = EmotionStore.getInstance(context);
		emotions = store.getEmotionList();

		return emotions;
	}



	public static String buildMessageText(UMessage message) {
		if (message == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();

		if (message.nickName != null) {
			builder.append('@').append(message.nickName).append(':');
		}

		if (message.body != null) {
			builder.append(message.body);
		}

		UMessage oMsg = message.orgMsg;
		if (oMsg != null) {
			builder.append("\n");
			if (oMsg.nickName != null) {
				builder.append('@').append(oMsg.nickName).append(':');
			}

			if (oMsg.body != null) {
				builder.append(oMsg.body);
			}
		}

		String url = message.getAttachOriginUrl();
		if (url != null) {
			builder.append("\n图片地址：").append(url);
		}

		String text = builder.toString();

		return text;
	}

	/**
	 * Builds share text from a fixed intro, the sender as an HTML link built from
	 * senderInfo.user_id (only when both senderInfo and nickName exist), the body, and a forward's
	 * original under a separator line. The image address and a fixed closing line follow. The text
	 * mixes HTML anchors with plain newlines.
	 */
	public static String buildShareText(UMessage message) {
		if (message == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder("我看到这篇微博不错，想和你分享一下：\n\n");

		if (message.senderInfo != null) {
			if (message.nickName != null) {
				builder.append("<a href=\"http://weibo.com/" + message.senderInfo.user_id + "\">@" + message.nickName + ":</a> ");
			}
		}

		if (message.body != null) {
			builder.append('\n').append(message.body);
		}

		UMessage oMsg = message.orgMsg;
		if (oMsg != null) {
			builder.append("\n\n****************原微博****************\n\n");

			// message.orgMsg is the same object as oMsg; its senderInfo must be present for the
			// original sender's link to be added.
			if (message.orgMsg.senderInfo != null) {
				if (oMsg.nickName != null) {
					builder.append("<a href=\"http://weibo.com/" + message.orgMsg.senderInfo.user_id + "\">@" + oMsg.nickName + ":</a> ");
				}
			}

			if (oMsg.body != null) {
				builder.append('\n').append(oMsg.body);
			}
		}

		String url = message.getAttachOriginUrl();
		if (url != null) {
			builder.append("\n\n图片地址：").append(url);
		}

		String text = builder.append("\n\n通过兔兔精灵客户端分享\thttp://www.client.example").toString();

		return text;
	}

	/**
	 * Searches inbox bodies for all space-separated words with LIKE, excluding msgtype 5, newest
	 * first, at most 50. Empty and duplicate words are dropped. Example: a b a gives body LIKE ?
	 * AND body LIKE ? AND msgtype <> ? with the arguments %a%, %b% and 5.
	 */
	public static ArrayList<String> searchMessages(Context context, String keywords) {
		if (TextUtils.isEmpty(keywords)) {
			return null;
		}

		String selection = "";
		String[] selectionArgs = null;

		String[] array = keywords.split(" ");
		// A single word uses the whole keywords string. A string made only of spaces splits into
		// no words, so the selection reduces to msgtype <> ? and returns the 50 newest inbox
		// messages of any other type.
		if (array.length == 1) {
			selection = "body LIKE ? AND msgtype <> ?";
			selectionArgs = new String[] { "%" + keywords + "%", String.valueOf(5) };
		}
		else {
			ArrayList<String> uniqueArray = new ArrayList<String>();
			for (int i = 0, length = array.length; i < length; ++i) {
				String key = array[i];
				if (key.length() > 0 && !uniqueArray.contains(key)) {
					uniqueArray.add(key);
				}
			}
			int size = uniqueArray.size();
			for (int i = 0; i < size; ++i) {
				selection += "body LIKE ? AND ";
			}
			selection += "msgtype <> ?";

			selectionArgs = new String[size + 1];
			for (int i = 0; i < size; ++i) {
				selectionArgs[i] = "%" + uniqueArray.get(i) + "%";
			}
			selectionArgs[size] = String.valueOf(5);
		}

		MessageStore store = getMessageStore(context);
		ArrayList<UMessage> list = store.queryInboxMessages(selection, selectionArgs, "messagetime DESC", "50");
		if (Log.D()) {
			Log.d(logTag, "queryMessages list = " + list);
		}

		if (list == null) {
			return null;
		}

		final int count = list.size();
		ArrayList<String> resultList = new ArrayList<String>(count);
		for (int i = 0; i < count; ++i) {
			UMessage message = list.get(i);
			// As in queryMessages, rows without an _id are skipped and rows not yet cached are
			// cached. Here there is no channel check, and the order stays newest first as
			// returned.
			if (message != null && message._id != null) {
				if (getCachedMessage(message._id) == null) {
					cacheMessage(message);
				}
				resultList.add(message._id);
			}
		}

		return resultList;

	}

	/**
	 * Returns up to 50 inbox messages from one sender that are strictly older than timestamp,
	 * newest first, using the same appid and app type 118 exclusion as inbox folder 1. A null
	 * store result gives null, and returned rows are cached as in searchMessages.
	 */
	public static ArrayList<String> loadSenderMessages(Context context, String senderId, String timestamp) {
		if (TextUtils.isEmpty(senderId)) {
			return null;
		}

		ArrayList<String> resultList = null;

		String selection = "sender = ? AND messagetime < ? AND appid = 10500105 AND apptypes not like '%,118,%'";
		String[] selectionArgs = new String[] {
			senderId, timestamp
		};

		MessageStore store = getMessageStore(context);
		ArrayList<UMessage> list = store.queryInboxMessages(selection, selectionArgs, "messagetime DESC", "50");
		if (Log.D()) {
			Log.d(logTag, "queryMessages list = " + list);
		}

		if (list != null) {
			int count = list.size();
			resultList = new ArrayList<String>(count);
			for (int i = 0; i < count; ++i) {
				UMessage message = list.get(i);
				if (message != null && message._id != null) {
					if (getCachedMessage(message._id) == null) {
						cacheMessage(message);
					}
					resultList.add(message._id);
				}
			}
		}

		return resultList;
	}
}
