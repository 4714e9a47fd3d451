/*
 * Caches send groups in a static list that is loaded once from stored data of kind "g" and sorted.
 * It supports lookup by id, saving with a change notification on the groups URI, and removing a
 * member id from every group. A group that loses a member is saved again. A member change
 * notification is posted for each group the member is removed from.
 */
package com.rennozo.provider;

import android.content.Context;
import android.net.Uri;

import com.rennozo.data.Sendgroup;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.DataHelper;
import com.rennozo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;

/*
 * 组管理类定义
 */
public class SendgroupCache {
	private final static String TAG = "RennoZo." + SendgroupCache.class.getSimpleName();
	
	//缓存的组对象
	private static ArrayList<Sendgroup> sendgroups = null;
	
	/*
	 * 获取组缓存对象
	 */
	synchronized static ArrayList<Sendgroup> getSendgroups(Context context){
		
		// Loaded once; after a failed load the empty list is kept and not reloaded.
		if(sendgroups==null){
			sendgroups = new ArrayList<Sendgroup>();
			
			//从文件中加载本地组对象
			ArrayList<JsonNode> list = DataHelper.getDataList(context, "g");
			if(list == null){
				//加载失败
				return sendgroups;
			}
			
			int count = list.size();
			
			for(int i=0;i<count;i++){
				
				JsonNode node = list.get(i);
				
				try{
					Sendgroup zone = CommonUtils.fromJsonNode(node, Sendgroup.class);
					if(zone!=null){
						sendgroups.add(zone);
					}
				}catch (IOException e) {
					Log.e(TAG, "IOException:", e);
				}
				
			}
		
			//对齐进行排序
			Collections.sort(sendgroups);
		}
		
		return sendgroups;
	}
	
	/*
	 * 保存组
	 */
	public static synchronized void saveSendgroup(Context context, Sendgroup zone){
		
		// Writes storage and notifies, but does not add the group to the cached list.
		if(zone!=null){
			
			if(Log.D()){
				Log.d(TAG, "saveGroup name="+zone.name+" id="+zone._id);
			}
			
			//更改保存本地数据
			DataHelper.addData(context, zone);
			
			//通知外界数据发生变化
			Uri notifyUri = Uri.withAppendedPath(GroupsContract.CONTENT_URI, zone._id);
			context.getContentResolver().notifyChange(notifyUri, null);
		}
	}
	
	
	/*
	 * 获取指定ID的组自动，没有则返回NULL
	 */
	public static synchronized Sendgroup getSendgroupById(Context context, String zoneId){
		
		if(zoneId==null){
			return null;
		}
		
		ArrayList<Sendgroup> zones = getSendgroups(context);
		
		int count = zones.size();
		
		for(int i=0;i<count;i++){
			Sendgroup myZone = zones.get(i);
			
			if(zoneId.equals(myZone._id)){
				return myZone;
			}
		}
		
		return null;
	}
	
	/*
	 * 删除指定组成员
	 */
	public static synchronized void removeMemberFromGroups(Context context, String memberId){
		
		ArrayList<Sendgroup> zones = SendgroupCache.getSendgroups(context);
		
		int count = zones.size();
		
		for(int i=0;i<count;i++){
			Sendgroup zone = zones.get(i);
			
			// Only changed groups are saved, so a member found in two of five groups causes two
			// saves.
			if(removeMemberFromGroup(context, zone, memberId)){
				SendgroupCache.saveSendgroup(context, zone);
			}
		}
	}
	
	/*
	 * 删除指定组成员
	 */
	private static boolean removeMemberFromGroup(Context context, Sendgroup zone, String memberId){
		// Only the first occurrence of the id, found by equals, is removed.
		int index = zone.memberIds.indexOf(memberId);
		
		if(index>=0){
			zone.memberIds.remove(index);
			//通知外界成员发生变化
			MemberCache.notifyMemberChanged(context, memberId);
			return true;
		}else{
			return false;
		}
	}
}
