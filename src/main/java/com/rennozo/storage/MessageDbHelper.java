/*
 * Defines the SQLite schema for a message store whose file name is chosen by the caller. The
 * schema is one wide table keyed by a text uuid, plus five single-column indexes, and every table
 * and index name is suffixed with the schema version. The Android open helper calls onCreate for a
 * new file and onUpgrade when the file's stored version is lower than DATABASE_VERSION. The
 * upgrade path drops the table and rebuilds it through onCreate, so stored messages do not survive
 * it. The column-name constants are package-visible, so other classes in this package can build
 * queries with the same names.
 */
package com.rennozo.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennozo.util.Log;

class MessageDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value renames the table and every index through the suffixes below, and makes
	 * the open helper run onUpgrade on files created with a lower version.
	 */
	static final int DATABASE_VERSION = 1;
	
	/**
	 * With version 1 this yields "msg1"; the index names follow the same pattern, for example
	 * "idx_message1".
	 */
	static final String TABLE_NAME = "msg" + DATABASE_VERSION;
	static final String INDEX_NAME = "idx_message" + DATABASE_VERSION;
	static final String INDEX_INCHANNELS = "idx_inchannels" + DATABASE_VERSION;
	static final String INDEX_SENDER = "idx_sender" + DATABASE_VERSION;
	static final String INDEX_ZONES = "idx_zones" + DATABASE_VERSION;
	static final String INDEX_APPTYPES = "idx_apptypes" + DATABASE_VERSION;
	
	/**
	 * uuid is the only constrained column (the primary key), so inserting a second row with an
	 * existing uuid fails unless the caller updates or replaces instead.
	 */
	static final String UUID = "uuid";
	static final String REV = "rev";
	static final String STATUS = "status";
	static final String MODIFIED = "modified";
	static final String CREATED = "created";
	static final String FETCHED = "fetched";
	static final String SYNC = "sync";
	static final String APPID = "appid";
	static final String APPTYPES = "apptypes";
	static final String SUBJECT = "subject";
	static final String BODY = "body";
	static final String ATTACHMENT = "attachment";
	static final String APPFIELDS = "appfields";
	static final String TOPIC = "topic";
	static final String TAGS = "tags";
	static final String SENDER = "sender";
	static final String RECEIVER = "receiver";
	static final String CC = "cc";
	static final String BCC = "bcc";
	static final String MESSAGETIME = "messagetime";
	static final String RECEIVETIME = "receivetime";
	static final String REFUUID = "refuuid";
	static final String INNERID = "innerid";
	
	static final String MSGTYPE = "msgtype";
	static final String MSGFLAG1 = "msgflag1";
	static final String MSGFLAG2 = "msgflag2";
	static final String MSGSCORE = "msgscore";
	static final String MSGMEMO = "msgmemo";
	static final String SHARELEVEL = "sharelevel";
	static final String LOCINFO = "locinfo";
	static final String LONGITUDE = "longitude";
	static final String LATITUDE = "latitude";
	static final String ALTITUDE = "altitude";
	static final String SENSORINFO = "sensorinfo";
	static final String INCHANNELIDS = "inchannelids";
	static final String OUTCHANNELIDS = "outchannelids";
	static final String CHANNELINFO = "channelinfo";
	static final String COUNTFORWARD = "countforward";
	static final String COUNTCOMMENT = "countcomment";
	static final String COUNTSCORE = "countscore";
	static final String TOTALSCORE = "totalscore";
	static final String NICKNAME = "nickname";
	static final String USERNAME = "username";
	static final String ZONEIDS = "zoneids";
	static final String ORGMSG = "orgmsg";
	static final String SENDERINFO = "senderinfo";
	
	/**
	 * The name is the database file name handed to the platform helper, and no cursor factory is
	 * supplied. The file is not opened until a readable or writable database is first requested.
	 */
	MessageDbHelper(Context context, String name) {
		
		super(context, name, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("PRAGMA auto_vacuum = full;");		
		
		// Column types in SQLite are affinities rather than strict types. Times, flags, counts,
		// scores and coordinates get INTEGER affinity, and everything else is TEXT.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
				+ UUID + " TEXT PRIMARY KEY,"
				+ REV + " TEXT,"
				+ STATUS + " INTEGER,"
				+ MODIFIED + " INTEGER,"
				+ CREATED + " INTEGER,"
				+ FETCHED + " INTEGER,"
				+ SYNC + " INTEGER,"				
				+ APPID + " INTEGER,"
				+ APPTYPES + " TEXT,"
				+ SUBJECT + " TEXT,"
				+ BODY + " TEXT,"
				+ ATTACHMENT + " TEXT,"
				+ APPFIELDS + " TEXT,"
				+ TOPIC + " TEXT,"
				+ TAGS + " TEXT,"				
				+ SENDER + " TEXT,"
				+ RECEIVER + " TEXT,"
				+ CC + " TEXT,"
				+ BCC + " TEXT,"
				+ MESSAGETIME + " INTEGER,"
				+ RECEIVETIME + " INTEGER,"
				+ REFUUID + " TEXT,"
				+ INNERID + " TEXT,"
				
				+ MSGTYPE + " INTEGER,"
				+ MSGFLAG1 + " INTEGER,"
				+ MSGFLAG2 + " INTEGER,"
				+ MSGSCORE + " INTEGER,"
				+ MSGMEMO + " TEXT,"
				+ SHARELEVEL + " INTEGER,"
				+ LOCINFO + " TEXT,"
				+ LONGITUDE + " INTEGER,"
				+ LATITUDE + " INTEGER,"
				+ ALTITUDE + " INTEGER,"
				+ SENSORINFO + " TEXT,"
				+ INCHANNELIDS + " TEXT,"
				+ OUTCHANNELIDS + " TEXT,"
				+ CHANNELINFO + " TEXT,"
				+ COUNTFORWARD + " INTEGER,"
				+ COUNTCOMMENT + " INTEGER,"
				+ COUNTSCORE + " INTEGER,"
				+ TOTALSCORE + " INTEGER,"				
				+ NICKNAME + " TEXT,"
				+ USERNAME + " TEXT,"
				+ ZONEIDS + " TEXT,"
				+ ORGMSG + " TEXT,"
				+ SENDERINFO + " TEXT"				
				+ ");");

		// Lookups by message time, incoming channel ids, sender, zone ids and app types are
		// indexed. IF NOT EXISTS keeps a repeated run of onCreate from failing on an index that is
		// already present.
		db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_NAME + 
				" ON " + TABLE_NAME + "(" + MESSAGETIME + ")");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_INCHANNELS + 
				" ON " + TABLE_NAME + "(" + INCHANNELIDS + ")");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_SENDER + 
				" ON " + TABLE_NAME + "(" + SENDER + ")");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_ZONES + 
				" ON " + TABLE_NAME + "(" + ZONEIDS + ")");
		
		db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_APPTYPES + 
				" ON " + TABLE_NAME + "(" + APPTYPES + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The warning is written under the message store's tag.
		Log.w(MessageStore.TAG,
				"Upgrading database from version " + oldVersion + 
				" to " + newVersion + ", which will destroy all old data");
		
		// In SQLite, dropping a table also drops its indexes, so the onCreate call that follows
		// rebuilds both the table and all five indexes from scratch.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		onCreate(db);
	}
}
