/*
 * Caches notice items in a static list that is loaded once from stored data of kind "n", sorted,
 * and seeded with three built-in notices whenever it is empty. Each notice points at a target
 * through its type and targetId, and resolveTarget turns that into a zone, channel or member. The
 * match, message-count and collect methods use that resolved target. They flag incoming messages,
 * track unread counts on members through MemberCache, and gather the channels a notice covers.
 * Saves and deletes go to local storage and post a change notification on the notice URI under
 * NoticesContract.
 */
package com.rennozo.provider;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.BaseData;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.UMessage;
import com.rennozo.data.Zone;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.DataHelper;
import com.rennozo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

/*
 * 对象管理类定义
 */
public class NoticeCache {
	private final static String TAG = "RennoZo." + NoticeCache.class.getSimpleName();
	
	//缓存的通知对象
	private static ArrayList<NoticeItem> notices = null;
	
	/*
	 * 获取通知缓存对象
	 */
	synchronized static ArrayList<NoticeItem> getNotices(Context context){
		
		// Loaded once per process; later calls reuse the same list.
		if(notices==null){
			notices = new ArrayList<NoticeItem>();
			
			//从文件中加载本地通知对象
			ArrayList<JsonNode> list = DataHelper.getDataList(context, "n");
			
			if(list != null){
				
				int count = list.size();
				
				// Sorting uses NoticeItem's natural ordering and runs only after a non-empty load.
				if(count>0){
					
					for(int i=0;i<count;i++){
						
						JsonNode node = list.get(i);
						
						try{
							NoticeItem notice = CommonUtils.fromJsonNode(node, NoticeItem.class);
							if(notice!=null){
								notices.add(notice);
							}
						}catch (IOException e) {
							Log.e(TAG, "IOException:", e);
						}
						
					}
				
					//对齐进行排序
					Collections.sort(notices);
				}
			}
		}
		
		// Checked on every call, not just the first: once the list is empty, for example after the
		// last notice is deleted, the three built-in notices are recreated and saved.
		if(notices.size()==0){
			
			//初始化特殊通知
			initSpecialNotices(context);
		}
		
		return notices;
	}
	
	/*
	 * 保存通知
	 */
	public static synchronized void saveNotice(Context context, NoticeItem notice){
		
		// Writes storage and notifies but does not touch the cached list; addNotice and
		// initSpecialNotices append the item themselves.
		if(notice!=null){
			
			if(Log.D()){
				Log.d(TAG, "saveNotice  name="+notice.name+" id="+notice._id);
			}
			
			//更改保存本地数据
			DataHelper.addData(context, notice);

			//通知外界数据发生变化
			Uri notifyUri = Uri.withAppendedPath(NoticesContract.CONTENT_URI, notice._id);
			context.getContentResolver().notifyChange(notifyUri, null);
		}
	}
	
	
	
	/*
	 * 删除通知
	 */
	public static synchronized void deleteNotice(Context context, NoticeItem notice){
		
		if(notice!=null){
			
			if(Log.D()){
				Log.d(TAG, "deleteNotice  name="+notice.name+" id="+notice._id);
			}
			
			//更改保存本地数据
			DataHelper.deleteData(context, notice);
			
			//从缓存对象中移除
			ArrayList<NoticeItem> notices = getNotices(context);

			// Removal uses NoticeItem.equals; the item is already gone from storage at this point.
			notices.remove(notice);
			
			//通知外界数据发生变化
			Uri notifyUri = Uri.withAppendedPath(NoticesContract.CONTENT_URI, notice._id);
			context.getContentResolver().notifyChange(notifyUri, null);
		}
	}
	
	/*
	 * 通知加入
	 * 返回值:0:成功 否则为错误信息的资源ID
	 */
	public static synchronized int addNotice(Context context, NoticeItem newNotice){
		
		// A duplicate means the same type and targetId; newNotice must be non-null. Returns 0 or
		// the error string resource id.
		if(hasSameNotice(context, newNotice.type, newNotice.targetId)){
			return R.string.err_notice_hassame;
		}else{
			//保存该通知
			saveNotice(context, newNotice);
			
			//添加新通知
			ArrayList<NoticeItem> notices = getNotices(context);
			
			// Appended without re-sorting, so items added after loading sit at the end in
			// insertion order.
			notices.add(newNotice);
			
			return 0;
		}
	}
	
	/*
	 * 根据指定类型和目标ID，判断是否存在同样的通知
	 */
	private static boolean hasSameNotice(Context context, int type, String targetId){
		// Called only from synchronized addNotice. Two null targetIds count as equal, so at most
		// one notice per type can be added without a target.
		ArrayList<NoticeItem> notices = getNotices(context);
		
		if(notices==null){
			return false;
		}
		
		int count = notices.size();
		
		for(int i=0; i<count; i++){
			
			NoticeItem notice = notices.get(i);
			
			if(notice.type==type){
				if(targetId==null){
					if(notice.targetId==null){
						return true;
					}
				}else{
					if(targetId.equals(notice.targetId)){
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/*
	 * 获取指定ID的通知自动，没有则返回NULL
	 */
	public static synchronized NoticeItem getNoticeById(Context context, String noticeId){
		
		// A linear scan that returns the first notice with this id.
		if(noticeId==null){
			return null;
		}
		
		ArrayList<NoticeItem> notices = getNotices(context);
		
		int count = notices.size();
		
		for(int i=0;i<count;i++){
			NoticeItem myNotice = notices.get(i);
			
			if(noticeId.equals(myNotice._id)){
				return myNotice;
			}
		}
		
		return null;
	}
	
	/*
	 * 获取指定目标ID的通知自动，没有则返回NULL
	 */
	public static synchronized NoticeItem getNoticeByTargetId(Context context, String targetId){
		
		// Returns the first notice whose targetId equals the given one, so with several matches
		// the earliest in list order wins.
		if(targetId==null){
			return null;
		}
		
		ArrayList<NoticeItem> notices = getNotices(context);
		
		int count = notices.size();
		
		for(int i=0;i<count;i++){
			NoticeItem myNotice = notices.get(i);
			
			if(targetId.equals(myNotice.targetId)){
				return myNotice;
			}
		}
		
		return null;
	}	
	
	/*
	 * 获取指定数据对应的通知对象，没有则返回NULL
	 */
	public static synchronized NoticeItem getNoticeForData(Context context, BaseData data){
		
		if(data == null){
			return null;
		}
		
		// The lookup is keyed on the data's _id and compared against each notice's targetId, the
		// same way as getNoticeByTargetId.
		String dataId = data._id;
		
		if(dataId==null){
			return null;
		}
		
		ArrayList<NoticeItem> notices = getNotices(context);
		
		int count = notices.size();
		
		for(int i=0;i<count;i++){
			NoticeItem myNotice = notices.get(i);
			
			if(dataId.equals(myNotice.targetId)){
				return myNotice;
			}
		}
		
		return null;
	}
	
	/*
	 * 获取全局通知对象列表，该列表已经过滤
	 */
	public synchronized static ArrayList<NoticeItem> getFilteredNotices(Context context){
		ArrayList<NoticeItem> notices = getNotices(context);
		
		if(notices==null){
			return null;
		}
		
		ArrayList<NoticeItem> newNotices = new ArrayList<NoticeItem>();
		
		//添加类型为901的通知
		for(NoticeItem notice : notices){
			// Only type 901 notices pass; a fresh list is returned each call, so callers can
			// change it without touching the cache.
			if(notice.type == 901){
				newNotices.add(notice);
			}
		}
		
		return newNotices;
	}
	
	/*
	 * 获取可选择的通知对象列表，该列表已经过滤
	 */
	public static synchronized ArrayList<NoticeItem> getSelectableNotices(Context context){
		ArrayList<NoticeItem> notices = getNotices(context);
		
		if(notices==null){
			return null;
		}
		
		Resources resources = context.getResources();
		ArrayList<NoticeItem> newNotices = new ArrayList<NoticeItem>();
		
		//添加默认通知
		NoticeItem allSpecialNotice = new NoticeItem(101, "uuid_notice_allspecial", resources.getString(R.string.notice_allspecial));

		//设置在第一个位置显示
		allSpecialNotice.pos = -1;
		
		// The list is new and empty here, so the unsaved all-special entry is always added and
		// comes before every type 104 notice.
		if(!newNotices.contains(allSpecialNotice)){
			newNotices.add(allSpecialNotice);
		}
		
		//添加所有成员通知
		for(NoticeItem notice : notices){
			// Type 104 is the type createNoticeFromMember gives member notices.
			if(notice.type == 104){
				newNotices.add(notice);
			}
		}
		
		return newNotices;
		
	}	
	
	/*
	 * 获取特殊通知列表，如果在取回时未找到，则直接建立
	 */
	public synchronized static ArrayList<NoticeItem> getSpecialNotices(Context context){
		// Returns the two type 105 notices, most-forward then most-comment. Any that is missing is
		// created with targetId 112 or 113 and position 10001 or 10002, then saved and cached.
		Resources resources = context.getResources();
		
		ArrayList<NoticeItem> newNotices = new ArrayList<NoticeItem>();
		
		//两个特定特殊通知
		NoticeItem notice = NoticeCache.getNoticeById(context, "uuid_notice_mostforward");
		if(Log.D()){
			Log.d(TAG, "getAllSpecial getNotice(context, Consts.UUID_NOTICE_MOSTFORWARD) = "+notice);
		}
		
		if(notice==null){
			//先创建对象
			notice = new NoticeItem(105, "uuid_notice_mostforward", resources.getString(R.string.notice_most_forward));

			//设置分类ID和显示顺序
			notice.targetId = String.valueOf(112);
			notice.pos = 10001;
			
			//保存通知
			NoticeCache.saveNotice(context, notice);
			// getNoticeById above has already loaded the static list, so it is non-null here.
			notices.add(notice);
		}
		
		//添加到返回列表中
		newNotices.add(notice);

		
		
		notice = NoticeCache.getNoticeById(context, "uuid_notice_mostcomment");
		if(Log.D()){
			Log.d(TAG, "getAllSpecial getNotice(context, Consts.UUID_NOTICE_MOSTCOMMENT) = "+notice);
		}
		
		if(notice==null){
			//先创建对象
			notice = new NoticeItem(105, "uuid_notice_mostcomment", resources.getString(R.string.notice_most_comment));

			//设置分类ID和显示顺序
			notice.targetId = String.valueOf(113);
			notice.pos = 10002;
			
			//保存通知
			NoticeCache.saveNotice(context, notice);
			notices.add(notice);
		}
		
		//添加到返回列表中
		newNotices.add(notice);
		
		return newNotices;
	}

	/*
	 * 初始化默认通知的数据
	 */
	private static void initSpecialNotices(Context context){
		
		//创建实例对象
		Resources resources = context.getResources();
		
		// Runs from getNotices while the list is empty; each notice is saved and appended
		// directly, in the order all-special (pos -1), most-forward, most-comment.
		NoticeItem allSpecialNotice = new NoticeItem(101, "uuid_notice_allspecial", resources.getString(R.string.notice_allspecial));
		allSpecialNotice.pos = -1;
		//保存通知
		saveNotice(context, allSpecialNotice);		
		notices.add(allSpecialNotice);
		
		//两个特定特殊通知
		NoticeItem notice = new NoticeItem(105, "uuid_notice_mostforward", resources.getString(R.string.notice_most_forward));

		//设置分类ID和显示顺序
		notice.targetId = String.valueOf(112);
		notice.pos = 10001;
		
		//保存通知
		saveNotice(context, notice);
		notices.add(notice);
		
		notice = new NoticeItem(105, "uuid_notice_mostcomment", resources.getString(R.string.notice_most_comment));

		//设置分类ID和显示顺序
		notice.targetId = String.valueOf(113);
		notice.pos = 10002;
		
		//保存通知
		saveNotice(context, notice);
		notices.add(notice);
	}

	/*
	 * 解析通知的目标对象
	 */
	public static synchronized BaseData resolveTarget(Context context, NoticeItem notice){
		
		if(notice==null){
			return null;
		}
		
		// The resolved target is cached on the notice. A null result is tried again on the next
		// call. Only types 102 (zones), 103 and 402 (channels) and 104 (members) are resolved.
		if(notice.target != null){
			return notice.target;
		}
		switch (notice.type) {

		case 102:
			//从本地数据中查找该区域
			ArrayList<JsonNode> list = DataHelper.getDataList(context, Zone.DOC_TYPE);
			// A missing list counts as empty.
			int count = list == null ? 0 : list.size();
			for(int i=0;i<count;i++){
				// Every stored zone is scanned with no early exit, so if several share the id the
				// last one parsed becomes the target.
				if(list.get(i).path(BaseData.FIELD_ID).getTextValue().equals(notice.targetId)){
					try{
						notice.target = CommonUtils.fromJsonNode(list.get(i), Zone.class);
					}catch (IOException e) {
						Log.e(TAG, "IOException:", e);
					}
				}
			}
			break;

		case 103:
			// Types 103 and 402 both resolve to a channel by targetId.
			notice.target = ChannelManager.getChannelById(context, notice.targetId);
			break;
			
		case 104:
			notice.target = MemberCache.getMember(context, notice.targetId);
			break;
		case 402:
			notice.target = ChannelManager.getChannelById(context, notice.targetId);
			break;
		default:
			break;
		}
		
		return notice.target;
	}
	
	/*
	 * 根据指定成员，创建成员通知对象
	 */
	public static synchronized NoticeItem createNoticeFromMember(Context context, Member member){
		
		if(member==null){
			return null;
		}
		
		//创建对象
		NoticeItem notice = new NoticeItem(104, member._id);
		notice.pos = 100;//设置为成员默认显示顺序
		notice.name = member.name;//设置成员通知的名称
		
		return notice;
	}
	
	/*
	 * 将新消息与通知列表进行匹配
	 */
	public static void matchMessage(Context context, UMessage message){
		
		if(message==null){
			return;
		}
		
		// Walks the notices in list order and stops at the first match, so each message is flagged
		// through at most one notice.
		ArrayList<NoticeItem> notices = getNotices(context);
		
		int count = notices.size();
		
		for(int i=0;i<count;i++){
			
			NoticeItem notice = notices.get(i);
			
			boolean matchOK = false;
			
			switch (notice.type) {

			case 102:
				matchOK = matchZone(context, message, notice.targetId);
				break;
			case 103:
				matchOK = matchInChannel(context, message, notice.targetId);
				break;
			case 104:
					// The target is cast to Member. memberType 1 matches on the member's channel
					// alone, while 2 and 3 also need the sender to equal the member's account. Any
					// other member type never matches.
					Member member = (Member) resolveTarget(context, notice);
					if(member==null){
						break;
					}
					if(member.memberType == 1){
						matchOK = matchInChannel(context, message, member.channelId);
					}else if(member.memberType == 2 || member.memberType == 3){
						matchOK = matchMemberChannel(context, message, member.channelId, member);
					}
				break;
			case 202:
				// Type 202 reads targetId as a numeric app type.
				matchOK = matchAppType(context, message, notice.targetId);
				break;
			default:
				break;
			}
			
			if(matchOK){
				//如果关注了该消息，则不继续数据匹配
				return;
			}
		}
	}
	
	/*
	 * 判断当前通知列表中是否存在新消息
	 */
	public static boolean hasNewMessages(Context context){
		
		// Only member notices count: true as soon as any resolved member has newMsgCount above
		// zero.
		ArrayList<NoticeItem> notices = getNotices(context);
		
		int count = notices.size();
		
		for(int i=0;i<count;i++){
			
			NoticeItem notice = notices.get(i);
			
			switch (notice.type) {

			case 104:
				Member member = (Member) NoticeCache.resolveTarget(context, notice);
				if(member!=null && member.newMsgCount>0){
					//存在一条新消息即返回成功
					return true;
				}
				break;

			default:
				break;
			}
		}
		
		return false;
	}
	
	/*
	 * 清除通知列表中的新消息计数
	 */
	public static void clearNewMessages(Context context){

		ArrayList<NoticeItem> notices = getNotices(context);
		
		int count = notices.size();
		
		for(int i=0;i<count;i++){
			
			NoticeItem notice = notices.get(i);
			
			switch (notice.type) {

			case 104:
				// Each member notice's member is reset to 0 and saved, which also posts a member
				// change notification.
				Member member = (Member) NoticeCache.resolveTarget(context, notice);
				
				if(member!=null){
					//重置为0
					member.newMsgCount = 0;
					//保存成员到Cache
					MemberCache.saveMember(context, member);

					//添加到缓存对象中
					HashMap<String, Member> members = MemberCache.getMembers(context);
					members.put(member._id, member);
				}
				break;

			default:
				break;
			}
		}
	}	
	
	/**
	 * Same reset as in clearNewMessages, but for a single member; null is ignored.
	 */
	public static void clearMemberNewMessages(Context context, Member member){
		
		if(member!=null){
			//重置为0
			member.newMsgCount = 0;
			//保存成员到Cache
			MemberCache.saveMember(context, member);

			//添加到缓存对象中
			HashMap<String, Member> members = MemberCache.getMembers(context);
			members.put(member._id, member);
		}
	}
	
	private static boolean matchZone(Context context, UMessage message, String zoneId){
		
		if(message.zoneIds.contains(zoneId)){
			// 0x1000 is OR-ed in so the other flag bits are kept; for example 0x0003 becomes
			// 0x1003.
			message.msgFlag1 = message.msgFlag1 | 0x1000;
			return true;
		}
		
		return false;
	}
	
	private static boolean matchInChannel(Context context, UMessage message, String channelId){
		
		if(message.inChannelIds.contains(channelId)){
			message.msgFlag1 = message.msgFlag1 | 0x1000;
			return true;
		}
		
		return false;
	}
	
	private static boolean matchMemberChannel(Context context, UMessage message, String channelId, Member member){
		
		// Besides flagging, a match marks that a special message exists, adds one to the member's
		// unread count and saves the member, so hasNewMessages sees the count.
		if(message.inChannelIds.contains(channelId)){
			//匹配到公众号后，再匹配是否为该账号发送的信息
			if(member.account!=null && member.account.equals(message.sender)){
				message.msgFlag1 = message.msgFlag1 | 0x1000;
				
				//设置未读标志
				AppStatusUtil.setHasSpecialMsg(context, true);
				
				//累计未读消息数
				member.newMsgCount++;
				
				//保存成员到Cache
				MemberCache.saveMember(context, member);

				//添加到缓存对象中
				HashMap<String, Member> members = MemberCache.getMembers(context);
				members.put(member._id, member);
				
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean matchAppType(Context context, UMessage message, String appTypeStr){
		
		try{
			// A null or non-integer targetId throws NumberFormatException and is treated as no
			// match.
			int appType = Integer.valueOf(appTypeStr);
			
			if(message.appTypes.contains(appType)){
				message.msgFlag1 = message.msgFlag1 | 0x1000;
				return true;
			}
		}catch (NumberFormatException e) {
			//目标ID不是数字时视为不匹配
		}

		
		return false;
	}
	
	public synchronized static void collectChannels(Context context, NoticeItem notice, ArrayList<Channel> channels){
		
		// Adds the channels a notice covers to the caller's list, skipping any already present by
		// Channel.equals.
		if(notice==null || channels==null){
			return;
		}
		
		switch (notice.type) {

		case 102:
			Zone zone = (Zone) resolveTarget(context, notice);
			if(zone!=null){
				// A zone adds the channel of each of its members that is still cached.
				int count = zone.memberIds.size();
				for(int i=0;i<count;i++){
					Member member = MemberCache.getMember(context, zone.memberIds.get(i));
					addMemberChannel(context, channels, member);
				}
			}
			
			break;
		case 103:
			Channel channel = (Channel) resolveTarget(context, notice);
			if(channel!=null && !channels.contains(channel)){
				channels.add(channel);
			}
			break;
			
		case 104:
			Member member = (Member) resolveTarget(context, notice);
			addMemberChannel(context, channels, member);
			break;
		// Type 101 collects for every zone, channel and member notice in the cache, one level
		// deep; 101 notices are not revisited, so this cannot loop.
		case 101:
			
			//遍历所有通知
			ArrayList<NoticeItem> notices = NoticeCache.getNotices(context);
			
			int count = notices.size();
			
			for(int i=0;i<count;i++){
				
				NoticeItem myNotice = notices.get(i);
				
				switch (myNotice.type) {

				case 102:
				case 103:
				case 104:
					collectChannels(context, myNotice, channels);
					break;

				default:
					break;
				}
			}
			
			break;
			
		case 201:
		case 401:
		case 501:
			//遍历所有公众号数据加入到列表中
			channels.clear();
			channels.addAll(ChannelManager.getChannels(context));
			break;
		case 202:
			// targetId must parse as an integer; unlike in matchAppType, no exception is caught
			// here.
			collectChannelsByType(context, Integer.valueOf(notice.targetId), channels);
			break;
			
		case 105:
			// The fixed value 105 is the type tested, not the notice's targetId, so only channels
			// of type 101 qualify.
			collectChannelsByType(context, 105, channels);
			break;
			
		default:
			break;
		}
	}
	
	public static void collectChannelsByType(Context context, int targetId, ArrayList<Channel> channels){
		
		//遍历所有的公众号
		ArrayList<Channel> allChannels = ChannelManager.getChannels(context);
		
		// A null channel list means there is nothing to add.
		if(allChannels==null){
			return;
		}
		
		int count = allChannels.size();
		
		for(int i=0;i<count;i++){
			
			Channel channel = allChannels.get(i);
			
			if(channels.contains(channel)){
				//如果已包含，则跳过
				continue;
			}
			
			if(isTypeCompatible(channel.typeId, targetId)){
				//添加到目标列表中
				channels.add(channel);
			}
		}
	}
	
	/*
	 * 判断公众号的类型ID是否和通知类型ID匹配
	 */
	private static boolean isTypeCompatible(int channelTypeID, int notifyTypeID){
		
		// Channel type 101 accepts notify types 104 to 106 and 112 to 115, and type 102 accepts
		// 104 and 107. Any other channel type accepts none, so (102, 105) gives false.
		boolean result = false;
		
		if(channelTypeID==101){
			switch (notifyTypeID) {
			case 104:
			case 105:
			case 106:
			case 115:
			case 114:
			case 113:
			case 112:
				result = true;
				break;
			default:
				break;
			}
		}else if(channelTypeID==102){
			switch (notifyTypeID) {
			case 104:
			case 107:
				result = true;
				break;
			default:
				break;
			}
		}else{
			//其他类型不处理
		}
		
		return result;
	}
	
	private static void addMemberChannel(Context context, ArrayList<Channel> channels, Member member){
		
		if(member!=null){
			// The member's channel is looked up fresh; a missing channel or one already listed is
			// skipped.
			Channel channel = ChannelManager.getChannelById(context, member.channelId);
			if(channel!=null && !channels.contains(channel)){
				channels.add(channel);
			}
		}
	}
	
	
}
