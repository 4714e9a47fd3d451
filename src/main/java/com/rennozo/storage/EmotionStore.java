/*
 * Reads emoticon data from the asset-seeded emotion database through one process-wide instance.
 * getEmotionList turns every list row's JSON content into Emotion objects. getHotEmotions loads
 * the favourites list once and keeps it in a static cache. When no row carries the favourite
 * marker yet, it marks the rows named in the normal_emotions resource array. getEmotionImage
 * returns one stored image string by key.
 */
package com.rennozo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennozo.R;
import com.rennozo.channel.weibo.Emotion;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class EmotionStore {

  static final String TAG = "RennoZo." + EmotionStore.class.getSimpleName();

  public static final String[] COLUMNS = { EmotionDatabaseHelper.KEY_UUID,
    EmotionDatabaseHelper.KEY_MODIFIED,
    EmotionDatabaseHelper.KEY_CREATED,
    EmotionDatabaseHelper.KEY_CONTENT,
    EmotionDatabaseHelper.KEY_FETCHED,
    EmotionDatabaseHelper.KEY_SYNC };

  /**
   * The content column comes first, so every reader takes the JSON or image text with
   * getString(0).
   */
  public static final String[] SUMMARY_COLUMNS = { EmotionDatabaseHelper.KEY_CONTENT,
    EmotionDatabaseHelper.KEY_FETCHED };

  public static final String[] ID_COLUMNS = { EmotionDatabaseHelper.KEY_UUID };

  private final EmotionDatabaseHelper helper;

  /**
   * Called from every EmotionDatabaseHelper construction. It copies the asset only when the target
   * file is absent, and mkdirs creates the databases directory in case nothing has been opened
   * yet.
   */
  static void copyDatabaseIfMissing(Context context) {
    Log.d(TAG, "checkDBExists.................begin");

    String oldDb = context.getDatabasePath(EmotionDatabaseHelper.DATABASE_NAME_2).getPath();
    String dbPath = context.getDatabasePath(EmotionDatabaseHelper.DATABASE_NAME).getPath();
    new File(dbPath).getParentFile().mkdirs();


    File oldFile = new File(oldDb);
    if(oldFile.exists()){
      if(oldFile.delete())
        Log.d("System.out","old db is delete success");
      else{
        Log.d("System.out","old db is delete fail");
      }
    }       //delete old db

    if (!(new File(dbPath)).exists()) {
      Log.d(TAG, "checkDBExists.................there is no localEmotion2.db in this phone. copy one now.");
      
      InputStream is = null;
      OutputStream os = null;
      try {
        is = context.getAssets().open(
            EmotionDatabaseHelper.DATABASE_NAME);
        os = new FileOutputStream(dbPath);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = is.read(buffer)) > 0) {
          os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
        // Removes a partly written file, so the next call copies again instead of opening a
        // truncated database.
        new File(dbPath).delete();
      } finally {
        // Closes the streams when an exception skipped the explicit close calls above.
        CommonUtils.closeQuietly(os);
        CommonUtils.closeQuietly(is);
      }
    }
    Log.d(TAG, "checkDBExists.................end. it is ok.");
  }

  private EmotionStore(Context context) {
    this.helper = new EmotionDatabaseHelper(context);
  }

  private static EmotionStore instance = null;
  private static ArrayList<Emotion> hotEmotions = null;
  private static ArrayList<Emotion> allEmotions = null;

  public static EmotionStore getInstance(Context context) {
    if (instance == null) {
      // Holding the application context keeps the singleton from pinning an activity.
      Context appContext = context.getApplicationContext();
      instance = new EmotionStore(appContext);
    }
    return instance;
  }

  /**
   * 获取所有的表情数据，用于展示
   * @return 返回所有的表情数据
   */
  public synchronized ArrayList<Emotion> getEmotionList() {
    if (Log.D()) {
      Log.d(TAG, "getEmotionList");
    }
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor c = db
      .query(EmotionDatabaseHelper.TABLE_EMOTIONLIST, SUMMARY_COLUMNS,
          null, null, null, null, null);
    if (c == null) {
      return null;
    } else {
      try {
        if (!c.moveToFirst()) {
          return null;
        }

        ArrayList<Emotion> emotions = new ArrayList<Emotion>();
        while (!c.isAfterLast()) {
          emotions
            .add(CommonUtils.fromJson(c.getString(0), Emotion.class));
          c.moveToNext();
        }
        return emotions;
      } catch (IOException e) {
        Log.e(TAG, "IOException:", e);
        return null;
      } finally {
        c.close();
      }
    }
  }

  /**
   * 获取常用的表情数据，首次调用时加载并缓存
   * @return 返回常用的表情数据
   */
  public synchronized ArrayList<Emotion> getHotEmotions(Context context) {

    // An empty or partial list is cached for the rest of the process, so later calls never query
    // again. A null result is not cached and is retried on the next call.
    if(hotEmotions == null)
      hotEmotions = loadHotEmotions(context);

    return hotEmotions;

  }

  /**
   * Takes one of two paths. If any row already has fetched equal to 99, those rows are returned in
   * table order. Otherwise each resource name is looked up by uuid and then marked with 99, so
   * later launches take the first path.
   */
  private synchronized ArrayList<Emotion> loadHotEmotions(Context context) {
    if (Log.D()) {
      Log.d(TAG, "getEmotionListHot");
    }
    SQLiteDatabase db = helper.getWritableDatabase();
    ArrayList<Emotion> emotions = new ArrayList<Emotion>();


    String [] hotEmotionsNames = context.getResources().getStringArray(R.array.normal_emotions);
    int hotEmotionsSize = hotEmotionsNames.length;

    if(Log.D())
      Log.d(TAG, "getEmotionListHot hotEmotionsSize = "+hotEmotionsSize);

    Cursor c1 = db
      .query(EmotionDatabaseHelper.TABLE_EMOTIONLIST, SUMMARY_COLUMNS,
          EmotionDatabaseHelper.KEY_FETCHED +" = ?",
          new String[]{String.valueOf(EmotionDatabaseHelper.KEY_FETCHED_VALUE)},
          null, null, null);



    if(Log.D())
      Log.d(TAG, "getEmotionListHot c1 = "+c1);

    if (c1 != null && c1.getCount() > 0) {
      //表中已经有收藏的表情
      //因此直接返回收藏的表情

      if(Log.D())
        Log.d(TAG, "getEmotionListHot c1.getCount() = "+c1.getCount());

      try {
        if (!c1.moveToFirst()) {
          return null;
        }


        while (!c1.isAfterLast()) {
          emotions.add(CommonUtils.fromJson(c1.getString(0), Emotion.class));
          c1.moveToNext();
        }

        if(Log.D())
          Log.d(TAG, "getEmotionListHot emotions.size() = "+emotions.size());

      } catch (IOException e) {
        Log.e(TAG, "IOException:", e);
        // Returns the rows parsed before the failure, and getHotEmotions then caches that shorter
        // list.
        return emotions;
      } finally {
        c1.close();
      }
    } else {
      //表中没有收藏的表情，需要初始化：将默认常用表情标记为收藏，然后返回
      if(!c1.isClosed())
        c1.close();

      // Follows resource-array order. A name with no row is skipped through continue, and the
      // finally block still closes its cursor. For example, three names of which two exist give a
      // two-item list and two marked rows.
      for(int i = 0; i < hotEmotionsSize; i++){

        Cursor c = db
          .query(EmotionDatabaseHelper.TABLE_EMOTIONLIST, SUMMARY_COLUMNS,
              EmotionDatabaseHelper.KEY_UUID + " = ?",
              new String[]{hotEmotionsNames[i]}, null, null, null);

        if (c != null) {
          try {
            if (!c.moveToFirst()) {
              continue;
            }

            emotions
              .add(CommonUtils.fromJson(c.getString(0), Emotion.class));
            ContentValues values = new ContentValues();
            values.put(EmotionDatabaseHelper.KEY_FETCHED, EmotionDatabaseHelper.KEY_FETCHED_VALUE);
            db.update(EmotionDatabaseHelper.TABLE_EMOTIONLIST, values,
                EmotionDatabaseHelper.KEY_UUID + " = ?",
                new String[]{hotEmotionsNames[i]});
          } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
            // Stops the loop early. Names already processed stay marked, and later names stay
            // unmarked until a launch where no row is marked.
            return emotions;
          } finally {
            c.close();
          }
        }
      }
    }
    return emotions;
  }

  /**
   * Returns the content column of the first matching row in the image table, or null for a null
   * key or no match.
   */
  public synchronized String getEmotionImage(String key) {

    String str = null;

    if (key == null) {
      return null;
    }

    SQLiteDatabase db = helper.getWritableDatabase();

    Cursor c = db.query(EmotionDatabaseHelper.TABLE_EMOTIONIMAGE,
        SUMMARY_COLUMNS, EmotionDatabaseHelper.KEY_UUID + "=?",
        new String[] { key }, null, null, null);

    if (c == null) {
      return null;
    }

    try {
      if (c.moveToFirst()) {
        str = c.getString(0);
      }
    } finally {
      c.close();
    }

    return str;

  }
}
