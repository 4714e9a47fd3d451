/*
 * Keeps an in-memory map of members keyed by id. The map is filled once from locally stored data
 * of kind "mb" the first time getMembers runs. Save and delete keep it in step with local storage,
 * and each change posts a content-resolver notification on the member's URI under MembersContract
 * so observers can refresh. Deleting a member also strips its id from every send group through
 * SendgroupCache. Most methods are synchronized on the class, which guards the shared static map.
 */
package com.rennozo.provider;

import android.content.Context;
import android.net.Uri;

import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.DataHelper;
import com.rennozo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

public class MemberCache {

	private final static String TAG = "RennoZo." + MemberCache.class.getSimpleName();
	
	//缓存的成员对象
	private static HashMap<String, Member> members = null;
	
	/*
	 * 获取成员缓存对象
	 */
	static synchronized HashMap<String, Member> getMembers(Context context){
		
		// Loaded lazily once; later calls return the same map, so an empty or failed load is not
		// retried.
		if(members==null){
			members = new HashMap<String, Member>();
			
			//从文件中加载本地成员对象
			ArrayList<JsonNode> list = DataHelper.getDataList(context, "mb");
			
			// With no stored data the map stays empty but non-null.
			if(list == null){
				return members;
			}
			
			int count = list.size();
			
			for(int i=0;i<count;i++){
				
				JsonNode node = list.get(i);
				
				// A node that fails to parse is logged and skipped, so one bad record does not
				// stop the rest from loading.
				try{
					Member member = CommonUtils.fromJsonNode(node, Member.class);
					if(member!=null){
						// Records sharing an id overwrite one another; the last one read wins.
						members.put(member._id, member);
					}
				}catch (IOException e) {
					Log.e(TAG, "IOException:", e);
				}
				
			}
		}
		
		return members;
	}
	
	//通知成员发生变化
	public static void notifyMemberChanged(Context appContext, String memberId){
		
		// The member id becomes the last path segment of the members URI, so id abc gives
		// .../members/abc.
		Uri notifyUri = Uri.withAppendedPath(MembersContract.CONTENT_URI, memberId);
		appContext.getContentResolver().notifyChange(notifyUri, null);
	}
	
	/*
	 * 保存成员
	 */
	public static synchronized void saveMember(Context context, Member member){
		
		if(member!=null){
			
			if(Log.D()){
				Log.d(TAG, "saveMember name="+member.name+" id="+member._id);
			}
			
			//更改保存本地数据
			DataHelper.addData(context, member);
			
			//通知外界数据发生变化
			notifyMemberChanged(context, member._id);
			
			//添加到缓存对象
			HashMap<String, Member> members = getMembers(context);
			// Replaces any cached member with the same id by this instance.
			members.put(member._id, member);
		}
	}
	
	/*
	 * 删除成员
	 */
	public static synchronized void deleteMember(Context context, Member member){
		
		if(member!=null){
			
			if(Log.D()){
				Log.d(TAG, "deleteMember name="+member.name+" id="+member._id);
			}
			
			//更改保存本地数据
			DataHelper.deleteData(context, member);
			
			//从缓存对象中移除
			HashMap<String, Member> members = getMembers(context);
			// The member leaves the cache before group cleanup runs.
			members.remove(member._id);
			
			//从组中移除成员
			SendgroupCache.removeMemberFromGroups(context, member._id);
			
			//通知外界数据发生变化
			Uri notifyUri = Uri.withAppendedPath(MembersContract.CONTENT_URI, member._id);
			context.getContentResolver().notifyChange(notifyUri, null);
		}
	}
	
	/*
	 * 删除成员
	 */
	public static synchronized void deleteMemberById(Context context, String memberId){
		
		if(memberId!=null){
			
			//从缓存对象中查找
			HashMap<String, Member> members = getMembers(context);
			
			// Only members already in the cache can be deleted by id; an unknown id is ignored.
			Member member = members.get(memberId);
			
			if(member!=null){
				deleteMember(context, member);
			}
		}
	}
	
	/*
	 * 成员加入
	 * 返回值:0:成功 否则为错误信息的资源ID
	 */
	public static synchronized int addMember(Context context, Member newMember){
		
		// Returns 0 on success or the string resource id of the error message; a duplicate is not
		// saved.
		if(hasMember(context, newMember)){
			return R.string.err_member_hasmember;
		}else{
			//保存该成员
			saveMember(context, newMember);
			
			return 0;
		}
	}
	
	/*
	 * 判断是否包含指定成员
	 */
	public static synchronized boolean hasMember(Context context, Member newMember){
		
		HashMap<String, Member> members = getMembers(context);
		
		if(members!=null){
			//循环所有成员，判断同一公众号是否有相同的成员名称
			for(Member myMember : members.values()){
				
				// The very same instance counts as a match before any field is compared.
				if(myMember==newMember){
					return true;
				}
				
				// A match needs the same member type, channel id and account; the channelId and
				// account of cached members are dereferenced, so they are expected to be non-null.
				if(myMember.memberType!=newMember.memberType){
					continue;
				}
				
				if(!myMember.channelId.equals(newMember.channelId)){
					continue;
				}
				
				if(!myMember.account.equals(newMember.account)){
					continue;
				}
				
				// Names match when both are null or equal, so two members with the same type,
				// channel and account and null names count as the same.
				if(myMember.name==newMember.name){
					return true;
				}
				
				if(myMember.name!=null && myMember.name.equals(newMember.name)){
					return true;
				}
				
			}
		}
		
		return false;
	}
	
	/*
	 * 获取指定ID的成员自动，没有则返回NULL
	 */
	public static synchronized Member getMember(Context context, String memberId){
		
		if(memberId==null){
			return null;
		}
		
		HashMap<String, Member> members = getMembers(context);
		
		Member member = members.get(memberId); 	
		
		return member;
	}	
	
	/*
	 * 根据最新的公众号信息，更新指定成员的相关信息
	 */
	public static synchronized void updateMemberFromChannel(Member member, Channel channel){
		
		// Changes only the member object in memory; nothing is saved or notified here.
		if(channel==null || member==null){
			return;
		}
		
		//名称以公众号为准
		member.name = channel.toString();
		
		Profile profile = channel.profile;
		
		// The mood is replaced only when the channel has a profile; otherwise the old mood stays.
		if(channel.profile!=null){
			member.mood = profile.description;
		}
	}
	
}
