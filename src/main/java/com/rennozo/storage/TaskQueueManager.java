/*
 * Stores a queue of pending tasks in SQLite and hands them back for processing. Callers get one
 * shared instance and add tasks through the addTask builders. Each builder fills a TaskItem with
 * fixed defaults and a JSON content string, then upserts it through saveTaskAndNotify, which also
 * asks TaskManager to schedule a follow-up job. Consumers read the oldest unpaused task with
 * getTasks, list ids with getTaskIds or load one row with getTaskItem. They change a row with
 * pauseTask, resumeTask, setErrorTask or removeTask. Every public instance method is synchronized
 * on the instance, and every one that opens the database catches SQLException and logs it, so
 * failures show up only as log lines, null results or unchanged rows.
 */
package com.rennozo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rennozo.business.TaskManager;
import com.rennozo.data.TaskItem;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class TaskQueueManager {

	final static String TAG = "RennoZo." + TaskQueueManager.class.getSimpleName();
	
	/**
	 * getTaskItem reads its cursor by position, so index 0 must stay the id and indexes 1 to 7
	 * must match the reads there. sync, at index 8, is selected but not read.
	 */
	public static final String[] COLUMNS = new String[] {
		TaskQueueDbHelper.TASK_ID,
		TaskQueueDbHelper.CHANNEL_ID,
		TaskQueueDbHelper.CREATED,
		TaskQueueDbHelper.TASK_TYPE,
		TaskQueueDbHelper.CONTENT,
		TaskQueueDbHelper.RETRY_COUNT,
		TaskQueueDbHelper.PAUSE,
		TaskQueueDbHelper.STATE,
		TaskQueueDbHelper.SYNC
	};
	
	/**
	 * A projection of only the key column, used by the existence check and the id listing.
	 */
	public static final String[] ID_COLUMNS = new String[] {
		TaskQueueDbHelper.TASK_ID
	};
		
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TaskQueueManager instance = null;
    
    private final TaskQueueDbHelper dbHelper;

    private TaskQueueManager(Context context) {

        dbHelper = new TaskQueueDbHelper(context);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * Only the application context reaches the helper, so an activity passed in is not retained.
     */
    public static TaskQueueManager getInstance(Context context) {

        if (instance == null) {
        	
            instance = new TaskQueueManager(context.getApplicationContext());
        }
        
        return instance;
    }
	
    /**
     * Adds a new row from the task. CREATED is stamped with the current clock rather than
     * task.created, and sync is not written. The caller must first establish that the id is
     * absent, because the id is the primary key.
     */
    private void insertTask(TaskItem task) {
        
    	if ((task != null) && (task.id != null)) {
    		
    		if (Log.D()) Log.d(TAG, "insertTask id=" + task.id);
   		
			ContentValues values = new ContentValues();
			
			values.put(TaskQueueDbHelper.TASK_ID, task.id);
			values.put(TaskQueueDbHelper.CREATED, System.currentTimeMillis());
			values.put(TaskQueueDbHelper.TASK_TYPE, task.taskType);
			values.put(TaskQueueDbHelper.CONTENT, task.content);
			values.put(TaskQueueDbHelper.CHANNEL_ID, task.channelId);
			values.put(TaskQueueDbHelper.RETRY_COUNT, task.retryCount);
			values.put(TaskQueueDbHelper.PAUSE, task.pause);
			values.put(TaskQueueDbHelper.STATE, task.state);
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and that
			// result is not checked. TASK_ID as the null-column hack only matters for empty
			// values, which cannot occur because the id is always put.
			db.insert(TaskQueueDbHelper.TABLE_NAME, TaskQueueDbHelper.TASK_ID, values);
    	}
    }
    
    /**
     * Overwrites every column except the id and sync for the row whose id matches. CREATED is
     * reset to now, so an updated task moves behind older ones in the created-ascending order used
     * by getTasks and getTaskIds.
     */
    private void updateTask(TaskItem task) {
        
    	if ((task != null) && (task.id != null)) {
    		
    		if (Log.D()) Log.d(TAG, "updateTask id=" + task.id);
   		
			ContentValues values = new ContentValues();
			
			values.put(TaskQueueDbHelper.CREATED, System.currentTimeMillis());
			values.put(TaskQueueDbHelper.TASK_TYPE, task.taskType);
			values.put(TaskQueueDbHelper.CONTENT, task.content);
			values.put(TaskQueueDbHelper.CHANNEL_ID, task.channelId);
			values.put(TaskQueueDbHelper.RETRY_COUNT, task.retryCount);
			values.put(TaskQueueDbHelper.PAUSE, task.pause);
			values.put(TaskQueueDbHelper.STATE, task.state);
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			db.update(TaskQueueDbHelper.TABLE_NAME, values, TaskQueueDbHelper.TASK_ID + "=?", new String[] {task.id});
    	}
    }
    
    /**
     * Returns true when a row with this id exists, because moveToFirst succeeds only on a
     * non-empty cursor. An SQLException is not caught here; it propagates to the synchronized
     * caller, which catches it.
     */
    private boolean hasTask(String id) {
                
    	if (id == null) return false;
    	
    	boolean rc = false;
    	
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(TaskQueueDbHelper.TABLE_NAME, ID_COLUMNS, 
        		TaskQueueDbHelper.TASK_ID + "=?", new String[] {id}, 
        		null, null, null);

        if (cursor != null) {
        	
        	try {
        		
        		rc = cursor.moveToFirst();
        		
            } finally {
            	
            	cursor.close();
            }
        }
        
       	return rc;
    }
    
    /**
     * Upserts the task and then schedules processing. The existence check and the write run under
     * the instance lock, so two saves of one id through this class cannot both take the insert
     * path. A null task or id does nothing. An SQLException from the check or the update skips the
     * scheduling call below.
     */
    public synchronized void saveTaskAndNotify(Context context, TaskItem task) {
 
    	if ((task != null) && (task.id != null)) {
    		
        	try {
        		
        		if (hasTask(task.id)) {
        		
        			updateTask(task);
        			
        		} else {
        			
        			insertTask(task);
        		}
        		
				// The node built here is passed to TaskManager.scheduleTask with a delay of 0L.
				ObjectNode rspNode = CommonUtils.newObjectNode();
				rspNode.put("type", 205);
				TaskManager.scheduleTask(context, rspNode, 0L);
				
			} catch (SQLException e) {

				Log.e(TAG, "SQLException:", e);
			} 
    	}
    }
    
    /**
     * The same upsert as saveTaskAndNotify, but without the scheduling call.
     */
    public synchronized void saveTask(TaskItem task) {
        
    	if ((task != null) && (task.id != null)) {
    		
        	try {

				if (hasTask(task.id)) {
				
					updateTask(task);
					
				} else {
					
					insertTask(task);
				}
				
			} catch (SQLException e) {
				
				Log.e(TAG, "SQLException:", e);
			} 
    	}
    }
    
    /**
     * Deletes the row with this id; an unknown id deletes nothing and reports no error.
     */
    public synchronized void removeTask(String taskId) {
        
    	if (taskId != null) {
    		
    		if (Log.D()) Log.d(TAG, "removeTask id=" + taskId);
    		
        	try {

        		SQLiteDatabase db = dbHelper.getWritableDatabase();
        		
        		db.delete(TaskQueueDbHelper.TABLE_NAME, TaskQueueDbHelper.TASK_ID + "=?", 
        				new String[] {taskId});
				
			} catch (SQLException e) {
				
				Log.e(TAG, "SQLException:", e);
			}
    	}
    }
    
    /**
     * Setting pause to 1 removes the task from getTasks, which selects only pause = 0. getTaskIds
     * still lists the task, because that query filters by type alone.
     */
    public synchronized void pauseTask(String taskId) {
    	
    	if (taskId != null) {
    		
    		if (Log.D()) Log.d(TAG, "pauseTask id=" + taskId);
    		
        	try {
        		
    			ContentValues values = new ContentValues();
    			
    			values.put(TaskQueueDbHelper.PAUSE, 1);
    			
    			SQLiteDatabase db = dbHelper.getWritableDatabase();

    			db.update(TaskQueueDbHelper.TABLE_NAME, values, TaskQueueDbHelper.TASK_ID + "=?", new String[] {taskId});
					
			} catch (SQLException e) {
				
				Log.e(TAG, "SQLException:", e);
			}
    	}
    }
    
    /**
     * Clears pause so that getTasks can return the task again. state is left untouched, so a task
     * marked by setErrorTask still has state 1 after it is resumed.
     */
    public synchronized void resumeTask(String taskId) {
    	
    	if (taskId != null) {
    		
    		if (Log.D()) Log.d(TAG, "pauseTask id=" + taskId);
    		
        	try {
        		
    			ContentValues values = new ContentValues();
    			
    			values.put(TaskQueueDbHelper.PAUSE, 0);
    			
    			SQLiteDatabase db = dbHelper.getWritableDatabase();

    			db.update(TaskQueueDbHelper.TABLE_NAME, values, TaskQueueDbHelper.TASK_ID + "=?", new String[] {taskId});
    			
			} catch (SQLException e) {

				Log.e(TAG, "SQLException:", e);
			}
    	}
    }
    
    /**
     * Marks the task paused with state 1 in a single update. It stays out of getTasks until
     * resumeTask clears pause.
     */
    public synchronized void setErrorTask(String taskId) {
    	
    	if (taskId != null) {
    		
    		if (Log.D()) Log.d(TAG, "setErrorTask id=" + taskId);
    		
        	try {
        		
    			ContentValues values = new ContentValues();
    			
    			values.put(TaskQueueDbHelper.PAUSE, 1);
    			values.put(TaskQueueDbHelper.STATE, 1);
    			
    			SQLiteDatabase db = dbHelper.getWritableDatabase();

    			db.update(TaskQueueDbHelper.TABLE_NAME, values, TaskQueueDbHelper.TASK_ID + "=?", new String[] {taskId});
    			
			} catch (SQLException e) {

				Log.e(TAG, "SQLException:", e);
			}
    	}
    }
    
    /**
     * Queues a type 3 task whose content is a JSON object holding inputText under "content", then
     * saves it and triggers scheduling.
     */
    public synchronized void addTaskType3(Context context, 
    		String channelId, String inputText) {

    	TaskItem task = new TaskItem();
    	
    	// The id is the channel id followed by the millisecond clock: "ch7" at 1700 ms gives
    	// "ch71700". Two adds for one channel in the same millisecond get the same id, so the
    	// second one updates the first row instead of adding a new one.
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 3;
		// Every builder here starts a task unpaused with a retry count of 5. The created value set
		// above is not stored, because insertTask and updateTask stamp their own time.
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "content", inputText);
		
		// The JSON object is serialised to a string, which is what the content column stores.
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Queues a type 4 task whose JSON content carries the text under "content" and the file name
     * under "filepath".
     */
    public synchronized void addTaskType4(Context context, 
    		String channelId, String inputText, String fileName) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 4;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "content", inputText);
		CommonUtils.putJsonString(contentNode, "filepath", fileName);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Queues a type 6 task: userInfo goes under "content" and the type argument under "sid".
     */
    public synchronized void addTaskType6(Context context, 
    		String channelId, String type, String userInfo) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 6;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "content", userInfo);
		CommonUtils.putJsonString(contentNode, "sid", type);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
 
    /**
     * Queues a type 5 task: the list goes under "content" and the user id under "sid".
     */
    public synchronized void addTaskType5(Context context, 
    		String channelId, String userId, String slist) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 5;
		task.retryCount = 5;
		task.pause = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "content", slist);
		CommonUtils.putJsonString(contentNode, "sid", userId);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Queues a type 7 task: the type argument goes under "sid" and the sub-channel list under
     * "content".
     */
    public synchronized void addTaskType7(Context context, 
    		String channelId, String type, String subChannelList) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 7;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", type);
		CommonUtils.putJsonString(contentNode, "content", subChannelList);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Queues a type 9 task with three JSON fields: the type under "sid", the user id under "cid"
     * and the friend list under "content".
     */
    public synchronized void addTaskType9(Context context, 
    		String channelId, String type, String userId, String friendList) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 9;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", type);
		CommonUtils.putJsonString(contentNode, "cid", userId);
		CommonUtils.putJsonString(contentNode, "content", friendList);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }

    /**
     * Queues a type 8 task: the channel name goes under "sid" and the info under "content".
     */
    public synchronized void addTaskType8(Context context, 
    		String channelId, String channelName, String info) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 8;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", channelName);
		CommonUtils.putJsonString(contentNode, "content", info);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Queues a type 11 task: the user id goes under "userid" and the friend list under "content".
     */
    public synchronized void addTaskType11(Context context, 
    		String channelId, String userId, String friendList) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 11;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "userid", userId);
		CommonUtils.putJsonString(contentNode, "content", friendList);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
 
    /**
     * Queues a type 12 task: the info goes under "sid" and the keywords under "content".
     */
    public synchronized void addTaskType12(Context context, 
    		String channelId, String info, String keyWords) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 12;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", info);
		CommonUtils.putJsonString(contentNode, "content", keyWords);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Builds the same content as the type 12 builder, but with task type 17.
     */
    public synchronized void addTaskType17(Context context, 
    		String channelId, String info, String keyWords) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + System.currentTimeMillis();
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 17;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", info);
		CommonUtils.putJsonString(contentNode, "content", keyWords);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    public synchronized void addFavoriteTaskType15(Context context, 
    		String channelId, String uuid, String info) {

    	TaskItem task = new TaskItem();
    	
    	// The id comes from the channel and the uuid rather than the clock, for example
    	// "ch7_favorite_abc". Repeated requests for one item therefore replace a single queued
    	// row. Types 15 and 16 share this id form, so a type 16 request for a uuid overwrites a
    	// pending type 15 row for it, and the reverse.
    	task.id = channelId + "_favorite_" + uuid;
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 15;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", uuid);
		CommonUtils.putJsonString(contentNode, "content", info);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Builds the same id and content as the type 15 builder, but with task type 16.
     */
    public synchronized void addFavoriteTaskType16(Context context, 
    		String channelId, String uuid, String info) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + "_favorite_" + uuid;
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 16;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "sid", uuid);
		CommonUtils.putJsonString(contentNode, "content", info);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }  
    
    public synchronized void addFriendshipTaskType13(Context context, 
    		String channelId, String userId, String info) {

    	TaskItem task = new TaskItem();
    	
    	// Like the favourite ids, "ch7_friendship_u1" is keyed on channel and user id. A type 13
    	// and a type 14 request for the same user therefore share one row, and the later request
    	// wins.
    	task.id = channelId + "_friendship_" + userId;
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 13;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "userid", userId);
		CommonUtils.putJsonString(contentNode, "content", info);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }
    
    /**
     * Builds the same id and content as the type 13 builder, but with task type 14.
     */
    public synchronized void addFriendshipTaskType14(Context context, 
    		String channelId, String userId, String info) {

    	TaskItem task = new TaskItem();
    	
    	task.id = channelId + "_friendship_" + userId;
		task.created = System.currentTimeMillis();
		task.channelId = channelId; 		
		task.taskType = 14;
		task.retryCount = 5;
		task.pause = 0;
		task.state = 0;
    	
    	JsonNode contentNode = CommonUtils.newObjectNode();
		CommonUtils.putJsonString(contentNode, "userid", userId);
		CommonUtils.putJsonString(contentNode, "content", info);
		
		task.content = contentNode.toString();

		saveTaskAndNotify(context, task);
    }   
    
    /**
     * Returns at most one task: the unpaused row with the smallest created time. An empty queue
     * gives an empty list, and an SQLException gives null.
     */
    public synchronized ArrayList<TaskItem> getTasks() {
        
    	if (Log.D()) Log.d(TAG, "getTask");
    	
    	List<TaskItem> tasks = null;
    	
    	try {
    		
        	SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		// Both the pause filter and the row limit are bound parameters, filled with "0" and
    		// "1" below. A tie in created time is not ordered further.
    		String query = "SELECT * FROM " + TaskQueueDbHelper.TABLE_NAME 
    				+ " WHERE " 
    				+ TaskQueueDbHelper.PAUSE + " = ? ORDER BY " 
    				+ TaskQueueDbHelper.CREATED + " ASC limit ?";
    		
    		Cursor cursor = db.rawQuery(query, new String[] {
    				"0", String.valueOf(1)});
    		
    		if (cursor != null) {
    	        
    	        try {
    	        	
    	        	tasks = new ArrayList<TaskItem> ();
    	        	
    	        	// On an empty cursor, moveToFirst returns false and isAfterLast is already
    	        	// true, so the loop body never runs.
    	        	cursor.moveToFirst();

    	            while (!cursor.isAfterLast()) {
    	            	
    	            	TaskItem task = new TaskItem();
    	            	
    	           		// SELECT * returns columns in the table's stored order. These positional
    	           		// reads expect the order declared in onCreate, and index 8 (sync) is not
    	           		// read.
    	           		task.id = cursor.getString(0);
    	           		task.channelId = cursor.getString(1);
    	        		task.created = cursor.getLong(2);
    	        		task.taskType = cursor.getInt(3);
    	        		task.content = cursor.getString(4);
    	        		task.retryCount = cursor.getInt(5);
    	        		task.pause = cursor.getInt(6);
    	        		task.state = cursor.getInt(7);
    	        		
    	        		tasks.add(task);
    	        		
    	        		cursor.moveToNext();
    	            }
    	        	
    	        } finally {
    	        	
    	            cursor.close();
    	        }
    		}
			
		} catch (SQLException e) {

			Log.e(TAG, "SQLException:", e);
		}
				
		// The cast holds because tasks is only ever assigned a new ArrayList or left null.
		return (ArrayList<TaskItem>) tasks;
    }
    
    /**
     * Lists the ids of all tasks except types 18 and 10, oldest created first, whether paused or
     * not. It returns null on SQLException and an empty list when no row matches.
     */
    public synchronized ArrayList<String> getTaskIds() {
        
    	if (Log.D()) Log.d(TAG, "getTaskIds");
    	
    	List<String> tasks = null;
    	
    	try {
    		
        	SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		Cursor cursor = db.query(TaskQueueDbHelper.TABLE_NAME, ID_COLUMNS, 
    				TaskQueueDbHelper.TASK_TYPE + " not in (?, ?)", 
    				new String[] {
    					String.valueOf(18),
    					String.valueOf(10)
    				}, null, null, TaskQueueDbHelper.CREATED);
    		
    		if (cursor != null) {
    	        
    	        try {
    	        	
    	        	tasks = new ArrayList<String> ();
    	        	
    	        	cursor.moveToFirst();

    	            while (!cursor.isAfterLast()) {
    	            	
    	                tasks.add(cursor.getString(0));
    	                
    	        		cursor.moveToNext();
    	            }
    	        	
    	        } finally {
    	        	
    	            cursor.close();
    	        }
    		}
			
		} catch (SQLException e) {

			Log.e(TAG, "SQLException:", e);
			tasks = null;
		}
				
		return (ArrayList<String>) tasks;
    }

    /**
     * Loads one task by id through the COLUMNS projection, so the positional reads below follow
     * the order of COLUMNS. It returns null for a null or empty id, for an unknown id, and after
     * an SQLException.
     */
    public synchronized TaskItem getTaskItem(String taskId) {
        
    	if (Log.D()) Log.d(TAG, "getTaskItem");
    	
    	TaskItem task = null;
    	
    	if ((taskId != null) && taskId.length() != 0) {
    	
	    	try {
	    		
	        	SQLiteDatabase db = dbHelper.getReadableDatabase();
	        	
	    		Cursor cursor = db.query(TaskQueueDbHelper.TABLE_NAME, COLUMNS, 
	    				TaskQueueDbHelper.TASK_ID + " = ?",  
	    				new String[] {taskId}, null, null, null);
	    		
	    		if (cursor != null) {
	    	        
	    	        try {
	    	        	
	    				// Only the first row is read; since the id is the primary key, at most one
	    				// row can match.
	    				if (cursor.moveToFirst()) {
	    					
	    	            	task = new TaskItem();
	    	            	
	    	           		task.id = cursor.getString(0);
	    	           		task.channelId = cursor.getString(1);
	    	        		task.created = cursor.getLong(2);
	    	        		task.taskType = cursor.getInt(3);
	    	        		task.content = cursor.getString(4);
	    	        		task.retryCount = cursor.getInt(5);
	    	        		task.pause = cursor.getInt(6);
	    	        		task.state = cursor.getInt(7);
	    				}
	    	        	
	    	        } finally {
	    	        	
	    	            cursor.close();
	    	        }
	    		}
				
			} catch (SQLException e) {

				Log.e(TAG, "SQLException:", e);
				task = null;
			}
    	}
			
		return task;
    }

}
