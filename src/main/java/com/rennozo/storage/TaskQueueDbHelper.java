/*
 * Opens the fixed file taskqueue.db, which holds one task-queue table whose name ends in the
 * schema version, currently taskqueue3. A new file gets the full nine-column table. An older file
 * is migrated in place by renaming the previous version's table and appending the columns that
 * version lacked. Each migration statement runs on its own, so one failure does not stop the
 * others.
 */
package com.rennozo.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennozo.util.Log;

import java.util.ArrayList;

class TaskQueueDbHelper extends SQLiteOpenHelper {

	static final int DATABASE_VERSION = 3;
		
	static final String DATABASE_NAME = "taskqueue.db";

	/**
	 * Resolves to "taskqueue3"; onUpgrade builds the old table's name the same way from
	 * oldVersion.
	 */
	static final String TABLE_NAME = "taskqueue" + DATABASE_VERSION;
    
	static final String TASK_ID = "taskid";
	static final String CHANNEL_ID = "channelid";
	static final String CREATED = "created";
	static final String TASK_TYPE = "tasktype";
	static final String CONTENT = "content";
	static final String RETRY_COUNT = "retrycount";
	static final String PAUSE = "pause";
	static final String STATE = "state";
	static final String SYNC = "sync";
	
	TaskQueueDbHelper(Context context) {
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
				+ TASK_ID + " TEXT PRIMARY KEY,"
				+ CHANNEL_ID + " TEXT,"
				+ CREATED + " INTEGER,"
				+ TASK_TYPE + " INTEGER,"
				+ CONTENT + " TEXT,"
				+ RETRY_COUNT + " INTEGER,"
				+ PAUSE + " INTEGER,"
				+ STATE + " INTEGER,"
				+ SYNC + " INTEGER"
				+ ");");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if (Log.W()) Log.w(TaskQueueManager.TAG,
				"Upgrading database from version " + oldVersion + 
				" to " + newVersion + ", which will destroy all old data");
		
		ArrayList<String> updateSqls = new ArrayList<String> ();
		
		String ALTER_TABLE = "ALTER TABLE ";
		String RENAME_TO = " RENAME TO ";
		String ADD_COLUMN = " ADD COLUMN ";
		
		// From version 2, for example, this issues ALTER TABLE taskqueue2 RENAME TO taskqueue3,
		// which keeps the existing rows under the new name.
		updateSqls.add(ALTER_TABLE + "taskqueue" + oldVersion + RENAME_TO + 
				" taskqueue" + DATABASE_VERSION);
		
		// Files at version 2 or below get the pause and state columns appended; existing rows hold
		// NULL in both.
		if (oldVersion <= 2) {
			
			updateSqls.add(ALTER_TABLE + "taskqueue" + DATABASE_VERSION + 
					ADD_COLUMN + " " + PAUSE + " INTEGER");
			
			updateSqls.add(ALTER_TABLE + "taskqueue" + DATABASE_VERSION + 
					ADD_COLUMN + " " + STATE + " INTEGER");
		}
		
		int size = updateSqls.size();
		
		// Each statement has its own try block, so a failure is logged and the remaining
		// statements still run; onUpgrade itself never propagates the exception.
		for (int i = 0; i < size; i++) {
			
			try {
				
				db.execSQL(updateSqls.get(i));
				
			} catch (Exception e) {
				
				if (Log.E()) Log.e(TaskQueueManager.TAG, "Exception", e);
			}
		}
	}
}
