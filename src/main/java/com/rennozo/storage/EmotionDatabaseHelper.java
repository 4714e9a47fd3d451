/*
 * Opens a prebuilt emotion database that is copied from the app assets rather than built with SQL,
 * so onCreate creates nothing. onUpgrade drops the two emotion tables and then calls onCreate.
 */
package com.rennozo.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rennozo.util.Log;

class EmotionDatabaseHelper extends SQLiteOpenHelper {

    static final String TABLE_EMOTIONLIST = "emotionlist3";
    static final String TABLE_EMOTIONIMAGE = "emotionimg3";

    static final String KEY_UUID = "uuid";
    static final String KEY_MODIFIED = "modified";
    static final String KEY_CREATED = "created";
    static final String KEY_CONTENT = "content";
    static final String KEY_FETCHED = "fetched";
    static final String KEY_SYNC = "sync";

    /**
     * 收藏的表情的标识值
     */
    static final int KEY_FETCHED_VALUE = 99;

    private static final int VERSION = 3;

    static final String DATABASE_NAME = "localEmotion3.db";
    /**
     * Name of the older database file, which copyDatabaseIfMissing deletes whenever it finds it.
     */
    static final String DATABASE_NAME_2 = "localEmotion2.db";

    EmotionDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        // Runs before the helper first opens the file, so the first getWritableDatabase finds the
        // asset copy instead of creating an empty database.
        EmotionStore.copyDatabaseIfMissing(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 表由从 assets 复制的预置数据库提供
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(EmotionStore.TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS emotionimg3");
        db.execSQL("DROP TABLE IF EXISTS emotionlist3");
        onCreate(db);
    }
}
