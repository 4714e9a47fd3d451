/*
 * Opens the metadata database, which holds one table of JSON documents keyed by uuid with
 * revision, status, doc type, timestamps and a sync flag. An upgrade drops that table and
 * recreates it empty.
 */
package com.rennozo.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennozo.util.Log;

class MetadataDatabaseHelper extends SQLiteOpenHelper {

    static final String TABLE_METADATA = "metadata1";

    static final String KEY_UUID = "uuid";
    static final String KEY_REV = "rev";
    static final String KEY_STATUS = "status";
    static final String KEY_MODIFIED = "modified";
    static final String KEY_CREATED = "created";
    static final String KEY_DOCTYPE = "doctype";
    static final String KEY_JSONDATA = "json";
    static final String KEY_SYNC = "sync";

    /**
     * Raising this sends existing installs through onUpgrade, which deletes every stored metadata
     * row.
     */
    private static final int VERSION = 1;

    static final String DATABASE_NAME = "metadata.db";

    MetadataDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + TABLE_METADATA + " (uuid TEXT PRIMARY KEY,"
                + "rev TEXT," + "status INTEGER," + "modified INTEGER," + "created INTEGER,"
                + "doctype TEXT," + "json TEXT," + "sync INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MetadataStore.TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Dropping before onCreate is required, because CREATE TABLE without IF NOT EXISTS would
        // fail while the old table is still present.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METADATA);
        onCreate(db);
    }
}
