/*
 * Stores BaseData objects as JSON rows in the metadata table, keyed by _id, through one shared
 * instance. saveData is the public write path: it checks whether the id exists, then calls the
 * insert or update helper. getDataByDocType returns the parsed JSON of rows with status 1 for a
 * doc type, oldest first. deleteData removes a row by id. The public methods are synchronized on
 * the instance, so the exists-then-write sequence in saveData cannot interleave with other calls
 * through it.
 */
package com.rennozo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rennozo.data.BaseData;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class MetadataStore {

  static final String TAG = "RennoZo." + MetadataStore.class.getSimpleName();

  public static final String[] COLUMNS = { MetadataDatabaseHelper.KEY_UUID,
    MetadataDatabaseHelper.KEY_REV,
    MetadataDatabaseHelper.KEY_STATUS,
    MetadataDatabaseHelper.KEY_MODIFIED,
    MetadataDatabaseHelper.KEY_CREATED,
    MetadataDatabaseHelper.KEY_DOCTYPE,
    MetadataDatabaseHelper.KEY_JSONDATA,
    MetadataDatabaseHelper.KEY_SYNC  };

  /**
   * A single column, so getString(0) in getDataByDocType always reads the JSON text.
   */
  public static final String[] JSON_COLUMNS = { MetadataDatabaseHelper.KEY_JSONDATA };

  public static final String[] ID_COLUMNS = { MetadataDatabaseHelper.KEY_UUID };

  private final MetadataDatabaseHelper helper;

  private MetadataStore(Context context) {
    this.helper = new MetadataDatabaseHelper(context);
  }

  private static MetadataStore instance = null;

  /**
   * Synchronized, so concurrent first callers share one instance and one helper.
   */
  public static synchronized MetadataStore getInstance(Context context) {
    if (instance == null) {
      Context appContext = context.getApplicationContext();
      instance = new MetadataStore(appContext);
    }
    return instance;
  }

  /**
   * 将数据插入到数据库
   */
  private void insertMetadata(BaseData m, int syncType) {
    if (m == null || m._id == null) {
      return;
    }

    ContentValues values = new ContentValues();
    values.put(MetadataDatabaseHelper.KEY_UUID, m._id);
    if (m._rev != null) {
        values.put(MetadataDatabaseHelper.KEY_REV, m._rev);
    }
    values.put(MetadataDatabaseHelper.KEY_STATUS, m.status);
    values.put(MetadataDatabaseHelper.KEY_MODIFIED,
        System.currentTimeMillis());
    values.put(MetadataDatabaseHelper.KEY_CREATED,
        System.currentTimeMillis());
    values.put(MetadataDatabaseHelper.KEY_DOCTYPE, m.doc_type);
    values.put(MetadataDatabaseHelper.KEY_SYNC, syncType);

    try {
        String json = CommonUtils.toJson(m);
        values.put(MetadataDatabaseHelper.KEY_JSONDATA, json);
    } catch (IOException e) {
        Log.e(TAG, "error when serializing BaseData", e);
        return;
    }

    SQLiteDatabase db = helper.getWritableDatabase();

    // SQLiteDatabase.insert logs a constraint failure and returns -1 instead of throwing, so a
    // duplicate uuid leaves the existing row untouched.
    db.insert(MetadataDatabaseHelper.TABLE_METADATA, "uuid", values);
  }

  /**
   * Leaves created unchanged, so an updated row keeps its place in the oldest-first ordering. A
   * null _rev leaves the stored revision as it was.
   */
  private void updateMetadata(BaseData m, int syncType) {
    if (m == null || m._id == null) {
      return;
    }

    ContentValues values = new ContentValues();

    if (m._rev != null) {
        values.put(MetadataDatabaseHelper.KEY_REV, m._rev);
    }
    values.put(MetadataDatabaseHelper.KEY_STATUS, m.status);
    values.put(MetadataDatabaseHelper.KEY_MODIFIED,
        System.currentTimeMillis());
    values.put(MetadataDatabaseHelper.KEY_DOCTYPE, m.doc_type);
    values.put(MetadataDatabaseHelper.KEY_SYNC, syncType);

    try {
        String json = CommonUtils.toJson(m);
        values.put(MetadataDatabaseHelper.KEY_JSONDATA, json);
    } catch (IOException e) {
        Log.e(TAG, "error when serializing BaseData", e);
        return;
    }
    SQLiteDatabase db = helper.getWritableDatabase();
    db.update(MetadataDatabaseHelper.TABLE_METADATA, values,
            MetadataDatabaseHelper.KEY_UUID + "=?",
        new String[] { m._id });
  }

  /**
   * Returns null for a null doctype, for no matching rows or after a logged SQLException. A row
   * whose JSON fails to parse is skipped, so three matching rows with one bad row yield two nodes.
   * If every row is bad, the result is an empty list.
   */
  public synchronized ArrayList<JsonNode> getDataByDocType(String doctype) {

      if(Log.D())
      Log.d(TAG, "getData docType="+doctype);

      try {
        if (doctype == null) {
          return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(MetadataDatabaseHelper.TABLE_METADATA, JSON_COLUMNS,
                MetadataDatabaseHelper.KEY_DOCTYPE + "=? and " + MetadataDatabaseHelper.KEY_STATUS +"=1",
          new String[] { doctype, }, null, null, MetadataDatabaseHelper.KEY_CREATED + " ASC");

        if (c == null) {
          return null;
        }

        try {

          int count = c.getCount();

          if (Log.D()){
            Log.d(TAG, "queryMetadata c.getCount() = " + count);
          }

          if (count == 0) {
            return null;
          } else {
              ArrayList<JsonNode> nodes = new ArrayList<JsonNode>();
            c.moveToFirst();
            while (c.isAfterLast() == false) {
              try{
                  JsonNode node = CommonUtils.parseJson(c.getString(0));
                  nodes.add(node);
              } catch(IOException e){
                Log.e(TAG, "IOException:", e);
              }
              c.moveToNext();
            }
            return nodes;
          }
        } finally {
          c.close();
        }
      } catch (SQLException e) {
        Log.e(TAG, "SQLException:", e);
      }
      return null;
  }


  /**
   * True when at least one row has this uuid. Not synchronized itself, so it relies on being
   * called from saveData.
   */
  private boolean existsMetadata(String key) {

    if (key == null) {
      return false;
    }
    SQLiteDatabase db = helper.getReadableDatabase();

    Cursor c = db
      .query(MetadataDatabaseHelper.TABLE_METADATA,
              ID_COLUMNS,
              MetadataDatabaseHelper.KEY_UUID + "=?",
          new String[] { key }, null, null, null);

    if (c == null) {
      return false;
    }

    try {
      return c.moveToFirst();
    } finally {
      c.close();
    }
  }

  /**
   * SQLException from the existence check or the write is logged and swallowed, so the caller
   * cannot tell whether the row was stored.
   */
  public synchronized void saveData(BaseData m, int syncType) {	// 若已存在则更新，否则插入
	  if (m == null || m._id == null) {
		  return;
	  }

      try {
	      boolean wasExisting = existsMetadata(m._id);
    
	      if (wasExisting) {
	        updateMetadata(m, syncType);
	      } else {
	        insertMetadata(m, syncType);
	      }
      } catch (SQLException e) {
          Log.e(TAG, "SQLException:", e);
	  }
  }

  /**
   * Deleting a uuid that has no row changes nothing and raises no error.
   */
  public synchronized void deleteData(String uuid) {
    if (uuid == null) {
      return;
    }
    try {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(MetadataDatabaseHelper.TABLE_METADATA,
              MetadataDatabaseHelper.KEY_UUID + "=?",
              new String[] { uuid });
    } catch (SQLException e) {
        Log.e(TAG, "SQLException:", e);
    }
  }
}
