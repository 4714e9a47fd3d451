package com.rennozo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennozo.data.TaskItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * persist the unfinished task and sync action
 *
 */
public class TaskSyncManager {
	final static String TAG = "ExampleApp." + TaskSyncManager.class.getSimpleName();
	
	public final static ArrayList<String> emptyList = new ArrayList<String>(0);		
	public final static ArrayList<String> emptyListCopy = new ArrayList<String>(0);
	
	private static TaskSyncManager instance = null;
	
	/**
	 * Each id list runs parallel to its entry list: the same index names the same task, and both
	 * change together under the monitor.
	 */
	private LinkedList<String> slowTaskIds = null;            //contains the task ids which is to be consumed by slow thread
	private LinkedList<TaskEntry> slowTasks = null;// contains the data which is to be consumed by slow thread
	private LinkedList<String> fastTaskIds = null;            //contains the task ids which is to be consumed by fast thread
	private LinkedList<TaskEntry> fastTasks = null;// contains the data which is to be consumed by fast thread
	
	private BackgroundTask<Void, Object, Void> slowSyncTask = null;//slow synchronization thread
	private BackgroundTask<Void, Object, Void> fastSyncTask = null;//fast synchronization thread
	
	final Context appContext;
	
	/**
	 * A lane's lists stay null when that lane is disabled.
	 */
	final boolean fastEnabled;
	final boolean slowEnabled;
	
	private SharedPreferences prefs;

	volatile boolean running = false;                     //set once the sync workers are started
	/**
	 * getInstance overrides this with 2000; a manager built directly keeps 20.
	 */
	int syncInterval = 20;
	
	/**
	 * get the instance of TaskSyncManager
	 * @param appContext the application context
	 * @return the instance of TaskSyncManager
	 */
	public static TaskSyncManager getInstance(Context appContext){
		// The shared instance uses the application context, enables both lanes and is started on
		// first use.
		if(instance == null){
			instance = new TaskSyncManager(appContext.getApplicationContext(), true, true);
			instance.syncInterval = 2000;
			instance.start();
		}
		return instance;
	}
	
	public TaskSyncManager(Context appContext, boolean fastEnabled, boolean slowEnabled) {
		this.appContext = appContext;
		prefs = appContext.getSharedPreferences("task_sync_prefs", Context.MODE_PRIVATE);
		this.fastEnabled = fastEnabled;
		this.slowEnabled = slowEnabled;
	
		if (fastEnabled) {
			fastTaskIds = new LinkedList<String>();
			fastTasks = new LinkedList<TaskEntry>();
		}
		if (slowEnabled){
			slowTaskIds = new LinkedList<String>();
			slowTasks = new LinkedList<TaskEntry>();
		}
		
		// When the slow lane is enabled, every stored entry goes into it, whatever lane queued it,
		// and is removed from prefs at once, so each is restored only once.
		Map<String, ?> storedTasks = prefs.getAll(); 
		if (storedTasks != null && slowEnabled){
			Set<String> keys = storedTasks.keySet();
			for(String taskId : keys){
				// Every value in this prefs file is expected to be the JSON string written by
				// saveTask.
				String content = (String)storedTasks.get(taskId);
				JsonNode taskInfo;
				try {
					taskInfo = CommonUtils.parseJson(content);
				} catch (IOException e) {
					Log.e(TAG, "invalid task state or taskInfo", e);
					continue;
				}
				TaskItem task = new TaskItem();
				task.id = CommonUtils.getJsonString(taskInfo, "taskid", "");
				task.channelId = CommonUtils.getJsonString(taskInfo, "channelid", "");
				task.created = CommonUtils.getJsonLong(taskInfo, "created", 0);
				task.taskType = CommonUtils.getJsonInt(taskInfo, "tasktype", 0);
				task.content = CommonUtils.getJsonString(taskInfo, "content", "");
				task.retryCount = CommonUtils.getJsonInt(taskInfo, "retrycount", 0);
				slowTaskIds.add(taskId);
				TaskEntry taskEntry = new TaskEntry();
				taskEntry.task = task;
				slowTasks.add(taskEntry);
				this.removeTask(taskId);
			}
		}
	}
	
	/**
	 * add a task to fast task list
	 * 
	 * @param taskId
	 *            the task id
	 * @param task
	 *            the task to be consumed by fast thread
	 * @param onCompleteListener
	 *            the task event callback
	 */
	public synchronized void addFastTask(String taskId, TaskItem task, ResultCallback onCompleteListener) {
		if (fastEnabled) {
			if (taskId == null) {
				return;
			}
			if (Log.D()) {
				Log.d(TAG, "addFastTask taskId=" + taskId);
			}
			TaskEntry fastTask = new TaskEntry();
			fastTask.task = task;
			fastTask.callback = onCompleteListener;
			// The duplicate check compares task.id against the stored ids, so taskId and task.id
			// must match, and task must not be null.
			if (!fastTaskIds.contains(task.id)) {// skip tasks already queued
				fastTaskIds.add(taskId);
				fastTasks.add(fastTask);
				ObjectNode taskInfo = CommonUtils.newObjectNode();
				CommonUtils.putJsonString(taskInfo, "taskid", task.id);
				CommonUtils.putJsonString(taskInfo, "channelid", task.channelId);
				CommonUtils.putJsonLong(taskInfo, "created", task.created);
				CommonUtils.putJsonInt(taskInfo, "tasktype", task.taskType);
				CommonUtils.putJsonString(taskInfo, "content", task.content);
				CommonUtils.putJsonInt(taskInfo, "retrycount", task.retryCount);
				// Only fast tasks are persisted; slow tasks live in memory only.
				saveTask(taskId, taskInfo);
			}
		}
	}
	
	/**
	 * add a task to slow task list
	 * 
	 * @param taskId
	 *            the task id
	 * @param task
	 *            the task to be consumed by slow thread
	 */
	public synchronized void addSlowTask(String taskId, TaskItem task) {
		if (slowEnabled) {
			if (taskId == null) {
				return;
			}
			if (Log.D()) {
				Log.d(TAG, "addSlowTask taskId=" + taskId);
			}
			TaskEntry slowTask = new TaskEntry();
			slowTask.task = task;
			if (!slowTaskIds.contains(task.id)) {
				slowTaskIds.add(taskId);
				slowTasks.add(slowTask);
			}
		}
	}
	
	/**
	 * remove the first task from slow task list
	 * 
	 * @return the slow task to be consumed
	 */
	final synchronized TaskEntry pollSlowTask() {
		TaskEntry slowTask = null;
		// An empty lane gives null.
		if (slowTaskIds.size() != 0) {
			slowTask = slowTasks.get(0);
			slowTasks.remove(0);
			slowTaskIds.remove(0);
		}
		return slowTask;
	}
	
	/**
	 * remove the first task from fast task list
	 * 
	 * @return the fast task to be consumed
	 */
	final synchronized TaskEntry pollFastTask() {
		TaskEntry fastTask = null;
		if (fastTaskIds.size() != 0) {
			fastTask = fastTasks.get(0);
			fastTasks.remove(0);
			fastTaskIds.remove(0);
		}
		return fastTask;
	}
	
	/**
	 * restore the unfinished slow task to slow task list
	 * 
	 * @param task
	 *            the slow task to be restore
	 */
	synchronized void restoreSlowTask(TaskItem task) {
		TaskEntry slowTask = new TaskEntry();
		slowTask.task = task;
		// Appends at the tail without the duplicate check that addSlowTask makes.
		slowTaskIds.add(task.id);
		slowTasks.add(slowTask);
	}
	
	/**
	 * save task to preferences
	 * @param taskId task id
	 * @param taskInfo task information
	 */
	private void saveTask(String taskId, JsonNode taskInfo) {
		CommonUtils.putPrefString(prefs, taskId, taskInfo.toString());
	}
	
	/**
	 * remove the stored task from preferences
	 * @param taskId the task id
	 */
	synchronized void removeTask(String taskId) {
		CommonUtils.removePref(prefs, taskId);
	}

	/**
	 * start doing slow task and fast task
	 */
	public void start() {
		running = true;
		// Each worker is created only once, so repeated calls start nothing new.
		if (slowSyncTask == null && slowEnabled) {
			slowSyncTask = new SlowTaskWorker(this);
			slowSyncTask.execute();
		}
		
		if(fastSyncTask == null && fastEnabled){
			fastSyncTask = new FastTaskWorker(this);
			fastSyncTask.execute();
		}
	}

}
