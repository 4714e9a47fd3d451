/*
 * Creates and migrates a local SQLite cache database whose table names all end in the schema
 * version, such as cache9 and friends9. onCreate builds all six tables at the current version in
 * one pass. onUpgrade renames the tables from the old suffix to the current one, adds missing
 * columns, then creates the html table. For databases at version 7 or below, it also fills in
 * friend names through CacheStore.
 */
package com.rennozo.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennozo.util.Log;

import java.util.ArrayList;

class CacheDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Kept only so onUpgrade can pass it to CacheStore.refreshFriendNames when migrating very old
   * databases.
   */
  private Context context = null; 

  /**
   * Serves as both the helper version and the table-name suffix, so changing it renames every
   * table; for example, going from 8 to 9 turns cache8 into cache9 in onUpgrade.
   */
  private static final int VERSION = 9;

  CacheDatabaseHelper(Context context) {
    super(context, "localCache.db", null, VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Must run before any table exists, because SQLite applies a switch of auto_vacuum away from
    // none only on an empty database.
    db.execSQL("PRAGMA auto_vacuum = full");
    db.execSQL("CREATE TABLE cache" + VERSION + " (uuid TEXT PRIMARY KEY,"
        + "modified INTEGER," + "created INTEGER," + "content TEXT," + "fetched INTEGER," + "sync INTEGER);");
    db.execSQL("CREATE TABLE img" + VERSION + " (uuid TEXT PRIMARY KEY,"
        + "modified INTEGER," + "created INTEGER," + "content TEXT," + "fetched INTEGER," + "sync INTEGER," + "type INTEGER);");

    db.execSQL("CREATE TABLE html" + VERSION + " (uuid TEXT PRIMARY KEY,"
        + "modified INTEGER," + "created INTEGER," + "content TEXT," + "fetched INTEGER," + "sync INTEGER," + "type INTEGER);");

    db.execSQL("CREATE TABLE friends" + VERSION + " (uuid TEXT PRIMARY KEY,"
        + "modified INTEGER," + "created INTEGER," + "content TEXT," + "fetched INTEGER," + "sync INTEGER,"
        + "syncsn TEXT," + "type INTEGER," + "channelid TEXT," + "name TEXT,"
        + "pingyin TEXT," + "pingyinhead TEXT"+ ");");
    db.execSQL("CREATE TABLE direct" + VERSION + " (uuid TEXT PRIMARY KEY,"
        + "modified INTEGER," + "created INTEGER," + "content TEXT," + "count INTEGER," + "sender TEXT,"
        + "channelid TEXT" + ");");

    db.execSQL("CREATE TABLE trend" + VERSION + " (uuid TEXT PRIMARY KEY,"
        + "modified INTEGER," + "created INTEGER," + "content TEXT," + "count INTEGER,"
        + "syncsn TEXT," + "channelid TEXT" + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(CacheStore.TAG, "Upgrading database from version " + oldVersion + " to "
        + newVersion + ", which will destroy all old data");


    // Collected first and run one at a time, so a statement that fails, such as a rename of a
    // table the old version never had, is logged and the remaining statements still run.
    ArrayList<String> statements = new ArrayList<String>();

    statements.add("ALTER TABLE cache" + oldVersion + " RENAME TO  cache" + VERSION);
    statements.add("ALTER TABLE img" + oldVersion + " RENAME TO  img" + VERSION);
    statements.add("ALTER TABLE direct" + oldVersion + " RENAME TO  direct" + VERSION);
    statements.add("ALTER TABLE trend" + oldVersion + " RENAME TO  trend" + VERSION);
    statements.add("ALTER TABLE friends" + oldVersion + " RENAME TO  friends" + VERSION);

    // Runs after the renames, so the new friends columns are added to friends9 rather than to the
    // old-suffixed table.
    if (oldVersion <= 7) {
      statements.add("ALTER TABLE friends" + VERSION + " ADD COLUMN  name TEXT");
      statements.add("ALTER TABLE friends" + VERSION + " ADD COLUMN  pingyin TEXT");
      statements.add("ALTER TABLE friends" + VERSION + " ADD COLUMN  pingyinhead TEXT");
    }

    else if (oldVersion > 8) {
      statements.add("ALTER TABLE html" + oldVersion + " RENAME TO  img" + VERSION);      
    }

    int l = statements.size();
    for (int i = 0; i < l; i++) {
      try {
        db.execSQL(statements.get(i));
      } catch (Exception e) {
        if (Log.E()) {
          Log.e(CacheStore.TAG, "Exception", e);
        }
      }
    }

    // The html table is never renamed for these versions, so it is created fresh here, outside the
    // try loop, where a failure propagates.
    if (oldVersion <= 8) {
      db.execSQL("CREATE TABLE html" + VERSION + " (uuid TEXT PRIMARY KEY,"
          + "modified INTEGER," + "created INTEGER," + "content TEXT," + "fetched INTEGER," + "sync INTEGER," + "type INTEGER);");


      // Fills the new name and pingyin columns. A failure is logged and swallowed, so the upgrade
      // still completes with those columns possibly empty.
      if (oldVersion <= 7) {
        try {
          // convert name + pingyin
          CacheStore.refreshFriendNames(context, db);
        } catch (Exception e) {
          if (Log.E()) {
            Log.e(CacheStore.TAG, "Exception", e);
          }
        }
      }
    }
  } 
}
