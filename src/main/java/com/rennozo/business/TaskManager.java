/*
 * Turns JSON task descriptors into tasks and schedules them through TaskService. createTask and
 * getTaskIdFromInfo dispatch on the same numeric "type" values, one to task factories and the
 * other to id functions, so both chains must stay in step when a type is added. Scheduling builds
 * ObjectNode descriptors holding a type and, for per-channel work, a channelId, then hands their
 * JSON text to TaskService with a delay in milliseconds. The scheduleMissing methods first derive
 * each task's id and skip any that is already in the queued list passed in.
 */
package com.rennozo.business;

import android.content.Context;

import com.rennozo.channel.weibo.CommentTask;
import com.rennozo.channel.weibo.DirectMessageTask;
import com.rennozo.channel.weibo.FavoritesTask;
import com.rennozo.channel.weibo.MentionTask;
import com.rennozo.channel.weibo.UserDetailTask;
import com.rennozo.channel.weibo.WeiboTask;
import com.rennozo.cleanup.CleanupTask;
import com.rennozo.cleanup.FriendsSyncTask;
import com.rennozo.cleanup.ImageCacheCleanTask;
import com.rennozo.cleanup.MessageCleanTask;
import com.rennozo.cleanup.PendingActionTask;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.service.QueuedTask;
import com.rennozo.service.Task;
import com.rennozo.service.TaskService;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class TaskManager
{
	private static final String logTag = "RennoZo." + TaskManager.class.getSimpleName();
	
	public static Task createTask(Context context, String value)
	{
		// Returns null when the text doesn't parse, parses to null or has a type with no branch; a
		// missing type reads as 0, which matches no branch.
		Task task = null;
		JsonNode root = null;
		try
		{
			root = CommonUtils.parseJson(value);
			if(root == null) return task;
		}
		catch(IOException e)
		{
			Log.e(logTag, "invalid task info", e);
			return task;
		}
		
		int type = CommonUtils.getJsonInt(root, "type", 0);
		// 201, 202, 203 and 205 are the channel-less descriptors built by
		// scheduleMissingSpecialTasks, while types 2 to 9 are scheduled per channel.
		if(type == 101)
		{
			task = WeiboTask.createInstance(context, root);
		}
		else if(type == 201)
		{
			task = MessageCleanTask.create(context, root);
		}
		else if(type == 202)
		{
			task = ImageCacheCleanTask.create(context, root);
		}
		else if(type == 203)
		{
			task = CleanupTask.create(context, root);
		}
		else if(type == 2 || type == 8)
		{
			task = DirectMessageTask.createInstance(context, root);
		}
		else if(type == 3)
		{
			task = MentionTask.createInstance(context, root);
		}
		else if(type == 5)
		{
			task = CommentTask.createInstance(context, root);
		}
		else if(type == 6)
		{
			task = FavoritesTask.createInstance(context, root);
		}
		else if(type == 7)
		{
			task = FriendsSyncTask.create(context, root);
		}
		else if(type == 205)
		{
			task = PendingActionTask.create(context, root);
		}
		else if(type == 9)
		{
			task = UserDetailTask.createInstance(context, root);
		}
		
		return task;
	}
	
	public static String getTaskIdFromInfo(Context context, String value)
	{
		// Mirrors createTask branch for branch but returns only the id; some classes name this
		// keyOf or getTaskName. Returns null on a parse failure or an unknown type.
		String id = null;
		JsonNode root = null;
		try
		{
			root = CommonUtils.parseJson(value);
			if(root == null) return id;
		}
		catch(IOException e)
		{
			Log.e(logTag, "invalid task info", e);
			return id;
		}
		
		int type = CommonUtils.getJsonInt(root, "type", 0);
		if(type == 101)
		{
			id = WeiboTask.getTaskId(context, root);
		}
		else if(type == 201)
		{
			id = MessageCleanTask.keyOf(context, root);
		}
		else if(type == 202)
		{
			id = ImageCacheCleanTask.keyOf(context, root);
		}
		else if(type == 203)
		{
			id = CleanupTask.getTaskName(context, root);
		}
		else if(type == 2 || type == 8)
		{
			id = DirectMessageTask.getTaskId(context, root);
		}
		else if(type == 3)
		{
			id = MentionTask.getTaskId(context, root);
		}
		else if(type == 5)
		{
			id = CommentTask.getTaskId(context, root);
		}
		else if(type == 6)
		{
			id = FavoritesTask.getTaskId(context, root);
		}
		else if(type == 7)
		{
			id = FriendsSyncTask.keyOf(context, root);
		}
		else if(type == 205)
		{
			id = PendingActionTask.keyOf(context, root);
		}
		else if(type == 9)
		{
			id = UserDetailTask.getTaskId(context, root);
		}
		
		return id;
	}
	
	public static void cancelChannelTasks(Context context, Channel channel)
	{
		if(channel != null)
		{
			// Removes queued work by the channel's id; a null channel does nothing.
			TaskService.removeTaskAction(context, channel._id);
		}
	}
	
	public static void scheduleChannelTasks(Context context, Channel channel)
	{
		if(channel != null)
		{
			ObjectNode obj = CommonUtils.newObjectNode();
	        // One node is reused: scheduleTask serialises it with toString at call time, so
	        // changing "type" afterwards doesn't affect descriptors already handed over.
	        obj.put("channelId", channel._id);
	        obj.put("type", channel.typeId);
	        // The channel's own typeId goes first with no delay and the other kinds follow
	        // staggered, for example type 2 after 30 s and type 9 after 300000 ms (5 minutes).
	        scheduleTask(context, obj, 0);
	        
	        obj.put("type", 2);
	        scheduleTask(context, obj, 30000);
	        
	        obj.put("type", 8);
	        scheduleTask(context, obj, 60000);
	        
	        obj.put("type", 3);
	        scheduleTask(context, obj, 90000);
	        
	        obj.put("type", 5);
	        // Type 5 also runs with no delay, alongside the channel's own type.
	        scheduleTask(context, obj, 0);
	        
	        obj.put("type", 6);
	        scheduleTask(context, obj, 90000);
	        
	        obj.put("type", 7);
	        scheduleTask(context, obj, 120000);
	        
	        obj.put("type", 9);
	        scheduleTask(context, obj, 300000);
		}
	}
	
	public static void scheduleTask(Context context, ObjectNode obj, long delay)
	{
		if(obj != null)
		{
			// The delay is in milliseconds, and the descriptor travels as its JSON text.
			TaskService.startTaskAction(context, obj.toString(), delay);
		}
	}
	
	public static void requestQueueCheck(Context context)
	{
		TaskService.sendInitCheck(context);
	}
	
	public static void scheduleMissingTasks(Context context, Vector<QueuedTask> tasks)
	{
		// For each channel, rebuilds the same descriptors as scheduleChannelTasks and schedules
		// only those whose id isn't in tasks, with delays from 0 to 420 s.
		ArrayList<Channel> channels = ChannelManager.getChannels(context);
        int size = channels.size();
        for(int i = 0; i < size; i++)
        {
        	Channel channel = channels.get(i);
        	ObjectNode obj = CommonUtils.newObjectNode();
	        obj.put("channelId", channel._id);
	        obj.put("type", channel.typeId);
	        // The id is read from the node with its current type, so it must be computed after
	        // each put and before scheduling.
	        String name = WeiboTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 0);
	        }
	        
	        obj.put("type", 2);
	        name = DirectMessageTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 60000);
	        }
	        
	        obj.put("type", 8);
	        name = DirectMessageTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 120000);
	        }
	        
	        obj.put("type", 3);
	        name = MentionTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 300000);
	        }
	        
	        obj.put("type", 5);
	        name = CommentTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 360000);
	        }
	        
	        obj.put("type", 6);
	        name = FavoritesTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 420000);
	        }
	        
	        obj.put("type", 7);
	        name = FriendsSyncTask.keyOf(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 240000);
	        }
	        
	        obj.put("type", 9);
	        name = UserDetailTask.getTaskId(context, obj);
	        if(!containsTask(tasks, name))
	        {
	        	scheduleTask(context, obj, 180000);
	        }
        }
	}
	
	public static void scheduleMissingSpecialTasks(Context context, Vector<QueuedTask> tasks)
	{
		// Global jobs: each gets a fresh node carrying only a type and no channelId, and is
		// rescheduled only if its id is absent, after 5, 10, 30 and 1 minutes respectively.
		ObjectNode obj = CommonUtils.newObjectNode();
		obj.put("type", 201);
		String name = MessageCleanTask.keyOf(context, obj);
		if(!containsTask(tasks, name))
        {
        	scheduleTask(context, obj, 300000);
        }
		
		obj = CommonUtils.newObjectNode();
		obj.put("type", 202);
		name = ImageCacheCleanTask.keyOf(context, obj);
		if(!containsTask(tasks, name))
        {
        	scheduleTask(context, obj, 600000);
        }
		
		obj = CommonUtils.newObjectNode();
		obj.put("type", 203);
		name = CleanupTask.getTaskName(context, obj);
		if(!containsTask(tasks, name))
        {
        	scheduleTask(context, obj, 1800000);
        }
		
		obj = CommonUtils.newObjectNode();
		obj.put("type", 205);
		name = PendingActionTask.keyOf(context, obj);
		if(!containsTask(tasks, name))
        {
        	scheduleTask(context, obj, 60000);
        }
	}
	
	private static boolean containsTask(Vector<QueuedTask> tasks, String name)
	{
		// Linear scan for an exact id match, returning false for an empty vector; name must be
		// non-null because equals is called on it, while a queued task with a null id simply
		// doesn't match.
		boolean result = false;
		int size = tasks.size();
		for(int i = 0; i < size; i++)
		{
			QueuedTask t = tasks.get(i);
			if(name.equals(t.id))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
}
