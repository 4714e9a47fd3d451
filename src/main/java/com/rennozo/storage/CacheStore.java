/*
 * Keeps a local SQLite cache, reached through one lazily built shared instance, spread over six
 * tables: serialized objects in cache9, image file names in img9, friends with name and pinyin
 * sort keys in friends9, per-conversation direct message summaries in direct9, webview file
 * records in html9, and trends read from trend9. Most public methods are synchronized on the
 * instance. For cache, image and html rows, each put pairs a private existence check with a
 * private insert or update, so a put either adds a row or rewrites the one already stored for that
 * uuid. Objects are turned into JSON through CommonUtils before they are stored and parsed back
 * when read. Image rows also drive file cleanup: getImageCutoffTime picks a creation time, and
 * trimImages deletes older files and rows.
 */
package com.rennozo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rennozo.channel.weibo.DirectCount;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.data.WebviewFile;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.PinyinUtil;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

public class CacheStore {
    
    static final String TAG = "RennoZo." + CacheStore.class.getSimpleName();

    public final static String[] COLUMNS_FULL = { "uuid", "modified",
            "created", "content", "fetched", "sync" };

    /**
     * Projection used by the single-row getters and by refreshFriendNames; the methods here read
     * only column 0, the content.
     */
    public final static String[] COLUMNS_CONTENT_FETCHED = { "content",
            "fetched" };
    
    /**
     * Column order matters: getFriendsWithPinYin reads content at index 0, name at 1, pingyin at 2
     * and pingyinhead at 3.
     */
    public final static String[] FRIEND_COLUMNS = { "content",
        "name", "pingyin", "pingyinhead", "fetched" };

    /**
     * Used by getUserCache and getTrends, which read only content at index 0.
     */
    public final static String[] COLUMNS_CONTENT_UUID = { "content", "uuid" };

    public final static String[] DIRECT_COLUMNS = { "uuid", "content", "count"};
    /**
     * Minimal projection for the existence checks, where only whether a row comes back matters,
     * and for collecting friend uuids in refreshFriendNames.
     */
    public final static String[] COLUMNS_UUID = { "uuid" };

    /**
     * Created on the first getInstance call and guarded by the class lock that the static
     * synchronized getInstance takes.
     */
    private static CacheStore sInstance = null;

    /**
     * Each method asks the helper for a readable or writable database on every call instead of
     * keeping a handle of its own.
     */
    private final CacheDatabaseHelper dbHelper;

    private CacheStore(Context context) {
        this.dbHelper = new CacheDatabaseHelper(context);
    }

    /**
     * Synchronized, so concurrent first calls build a single instance; later calls ignore their
     * context argument.
     */
    public static synchronized CacheStore getInstance(Context context) {
        if (sInstance == null) {
            // Make sure we always use the application context.
            sInstance = new CacheStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Builds a new cache9 row with created and modified both set to now and fetched reset to 0. If
     * serialization fails, nothing is written and the error is only logged, so the caller gets no
     * signal. Its only caller is putCache, which has already ruled out a null uuid or value.
     */
    private void insertCache(String uuid, Object value, int sync) {
    	if(Log.D()){
    		Log.d(TAG, "insertCache uuid="+uuid);
    	}
        ContentValues values = new ContentValues();

        values.put("uuid", uuid);
        values.put("created", System.currentTimeMillis());
        values.put("modified", System.currentTimeMillis());
        values.put("sync", sync);

        try {
        	String json = CommonUtils.toJson(value) ;
            values.put("content", json);
        } catch (IOException e) {
            Log.e(TAG, "error when serializing BaseData", e);
            return;
        }

        values.put("fetched", 0);

        dbHelper.getWritableDatabase().insert("cache9", "uuid", values);
    }


    /**
     * Rewrites content, sync and modified on the existing row and keeps its created time; fetched
     * goes back to 0. If serialization fails, the row is left untouched.
     */
    private void updateCache(String uuid, Object value, int sync) {
    	if(Log.D()){
    		Log.d(TAG, "updateCache uuid="+uuid);
    	}
        ContentValues values = new ContentValues();
        values.put("modified", System.currentTimeMillis());
        values.put("sync", sync);
        try {
        	String json = CommonUtils.toJson(value) ;
            values.put("content", json);
        } catch (IOException e) {
            Log.e(TAG, "error when serializing BaseData", e);
            return;
        }
        values.put("fetched", 0);
        dbHelper.getWritableDatabase().update("cache9", values, "uuid=?", new String[] { uuid });
    }
    
    /**
     * Returns the stored JSON as a tree rather than a typed object. It returns null when uuid is
     * null, when no row matches, or when the stored text fails to parse; a parse failure is
     * logged.
     */
    public synchronized JsonNode getCache( String uuid ) {
    	if(Log.D()){
    		Log.d(TAG, "getCache uuid="+uuid);
    	}
    	
        if (uuid == null) {
            return null;
        }

        Cursor c = dbHelper.getReadableDatabase().query("cache9", COLUMNS_CONTENT_FETCHED,
                "uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String user = c.getString(0);
            return CommonUtils.parseJson(user);
        } catch (IOException e) {
            Log.e(TAG, "IOException:" , e);
        } finally {
            c.close();
        }

        return null;
    }
    
    /**
     * A substring search: the LIKE pattern wraps username in %, so any cache9 row whose JSON
     * contains that text anywhere matches, whatever field it sits in. For "ann", a row holding
     * {"screen_name":"joanna"} matches, and % or _ inside username also act as wildcards. Each hit
     * is read as a Profile and copied into a new User. It returns null instead of an empty list
     * when nothing matches, and an IOException on any row drops the whole result.
     */
    public synchronized ArrayList<User> getUserCache( String username ) {
    	if(Log.D()){
    		Log.d(TAG, "getUserCache username = " + username);
    	}
    	
    	 if (username == null) {
             return null;
         }
    	 
         Cursor c = dbHelper.getWritableDatabase().query("cache9",COLUMNS_CONTENT_UUID, 
       			  "content LIKE ? ",
       			  new String[]{"%"+username+"%"} , null, null, null);
         if (c == null) {
             return null;
         }

         try {
             if (!c.moveToFirst()) {
                 return null;
             }
             
             ArrayList<User> result = new ArrayList<User>();
             // moveToNext has to run on every path through the loop, including the skip below, or
             // the loop would never end.
             while ( !c.isAfterLast() ) {
            	 String user = c.getString(0);
            	 Profile profile = CommonUtils.fromJson(user, Profile.class);
            	 if ( profile == null ) {
            		 c.moveToNext();
            		 continue;
            	 }
            	 User cur = new User();
            	 WeiboMessages.copyProfileToUser(profile, cur);
            	 result.add(cur);
            	 
            	 c.moveToNext();
             }
             
             return result;
         } catch (IOException e) {
             Log.e(TAG, "IOException:" , e);
         } finally {
             c.close();
         }

         return null;
    }

    private boolean hasCache(String uuid) {
        if (uuid == null) {
            return false;
        }
        
        Cursor c = dbHelper.getReadableDatabase().query("cache9", COLUMNS_UUID, 
        		"uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return false;
        }
        
        boolean exists = false;
        try {
            exists = c.moveToFirst();
        } finally {
            c.close();
        }
        
        return exists;
    }
    
    /**
     * Upsert on cache9 keyed by uuid: hasCache decides between updateCache and insertCache. Both
     * steps run under this instance's lock, so two puts made through it cannot both see no row and
     * both insert. A null uuid or value is ignored without a write.
     */
    public synchronized void putCache(String uuid, Object value, int sync) {
    	if(Log.D()){
    		Log.d(TAG, "putCache uuid="+uuid);
    	}
    	if (value == null || uuid == null) {
            return;
        }

        if (hasCache(uuid)) {
            updateCache(uuid, value, sync);
        } else {
            insertCache(uuid, value, sync);
        }
    }
    
    /**
     * Stores fileName as plain text in content rather than as JSON, so getImage hands it back
     * unchanged. type lets trimImages restrict itself to type 1 rows, and created sets their age
     * order.
     */
    private void insertImage(String uuid, String fileName, int type, int sync) {
        if (uuid == null || fileName == null) {
            return;
        }
        
        ContentValues values = new ContentValues();

        values.put("uuid", uuid);
        values.put("modified", System.currentTimeMillis());
        values.put("created", System.currentTimeMillis());
        values.put("type", type);
        values.put("sync", sync);
        values.put("content", fileName);
        
        values.put("fetched", 0);

        dbHelper.getWritableDatabase().insert("img9", "uuid", values);
    }


    /**
     * Leaves created untouched, so putting an image again does not move it in the age order used
     * by getImageCutoffTime and trimImages.
     */
    private void updateImage(String uuid, String fileName, int type, int sync) {
        if ( uuid != null && fileName != null ) {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("sync", sync);
            values.put("content", fileName);
            values.put("modified", System.currentTimeMillis());
            values.put("fetched", 0);
            
            dbHelper.getWritableDatabase().update("img9", values, "uuid=?", new String[] { uuid });

        }
    }

    /**
     * Returns the stored file name, or null when uuid is null or unknown. deleteCachedFile builds
     * the on-disk path by prefixing this name with CommonUtils.getImageDir().
     */
    public synchronized String getImage( String uuid) {
    	
        if (uuid == null) {
            return null;
        }

        Cursor c = dbHelper.getWritableDatabase().query("img9", COLUMNS_CONTENT_FETCHED,
                "uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String user = c.getString(0);
            return user;
        } finally {
            c.close();
        }
    }
    
    /**
     * Counts img9 rows of every type; it returns 0 when the query throws an SQLException or yields
     * no row.
     */
    public synchronized int getImageCount() {
        try {
            Cursor cu = this.dbHelper.getReadableDatabase().rawQuery("SELECT count(*) FROM img9", null);
            if (cu != null) {
                try {
                    if (cu.moveToFirst()) {
                        return cu.getInt(0);
                    }
                } finally {
                    cu.close();
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "SQLException:" , e);
        }
        return 0;
    }
    
    private boolean hasImage(String uuid) {
        if (uuid == null) {
            return false;
        }
        
        Cursor c = dbHelper.getReadableDatabase().query("img9", COLUMNS_UUID, 
        		"uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return false;
        }
        boolean exists = false;
        try {
            exists = c.moveToFirst();
        } finally {
            c.close();
        }
        return exists;
    }

    /**
     * Upsert on img9 by uuid, choosing updateImage or insertImage through hasImage; a null uuid or
     * fileName is ignored.
     */
    public synchronized void putImage(String uuid, String fileName, int type, int sync) {

        if (uuid == null || fileName == null) {
            return;
        }

        if (hasImage(uuid)) {
            updateImage(uuid, fileName, type, sync);
        } else {
            insertImage(uuid, fileName, type, sync);
        }
    }
    
    /**
     * Removes only the table row and leaves the file on disk, unlike trimImages, which deletes
     * both.
     */
    public synchronized void removeImage( String uuid ) {
        if ( uuid != null ) {
            dbHelper.getWritableDatabase().delete("img9", "uuid=?", new String[] { uuid });
        }

    }

    /**
     * Writes a full friends9 row: the JSON value plus the channel id, the display name and its
     * pinyin forms that the friend list queries sort by. syncsn tags the row with the sync pass
     * that wrote it, which lets removeStaleFriends drop rows a later pass did not rewrite.
     */
    private void insertFriendCache(String uuid, Object value, int sync, int type, String chid,
    	String name, String pinyin, String pinyinhead, String syncsn) {
    	if(Log.D()){
    		Log.d(TAG, "insertFriendCache uuid="+uuid);
    	}
    	
        ContentValues values = new ContentValues();

        values.put("uuid", uuid);
        values.put("created", System.currentTimeMillis());
        values.put("modified", System.currentTimeMillis());
        values.put("sync", sync);
        values.put("syncsn", syncsn);

        try {
        	String json = CommonUtils.toJson(value) ;
            values.put("content", json);
        } catch (IOException e) {
            Log.e(TAG, "error when serializing BaseData", e);
            return;
        }

        values.put("fetched", 0);
		values.put("type",type);
		values.put("channelid",chid);
		values.put("name",name);
		values.put("pingyin",pinyin);
		values.put("pingyinhead",pinyinhead);

        dbHelper.getWritableDatabase().insert("friends9", "uuid", values);
    }


    /**
     * Matches on both uuid and channelid, while hasFriend matches on uuid alone. If putFriendCache
     * gets a uuid already stored under another channel, hasFriend returns true but this update
     * matches no row, so nothing changes.
     */
    private void updateFriendCache(String uuid, Object value, int sync, int type, String chid,
    	String name, String pinyin, String pinyinhead,String syncsn) {
    	if(Log.D()){
    		Log.d(TAG, "updateFriendCache uuid="+uuid + ", channelid = " + chid);
    	}
        ContentValues values = new ContentValues();
        values.put("modified", System.currentTimeMillis());
        values.put("sync", sync);
        values.put("syncsn", syncsn);
        try {
        	String json = CommonUtils.toJson(value) ;
            values.put("content", json);
        } catch (IOException e) {
            Log.e(TAG, "error when serializing BaseData", e);
            return;
        }
        values.put("fetched", 0);
		values.put("type",type);
		values.put("channelid",chid);
		values.put("name",name);
		values.put("pingyin",pinyin);
		values.put("pingyinhead",pinyinhead);

        dbHelper.getWritableDatabase().update("friends9", values, "uuid=? AND channelid = ?",
                new String[] { uuid, chid });
    }
    
    /**
     * Returns the ids of type 1 friends ordered by pingyinhead, for one channel when channelId is
     * given or for every channel when it is null. It returns null instead of an empty list when no
     * row matches, and null as well if parsing any row throws.
     */
    public synchronized ArrayList<String> getFriendsList( String channelId ) {
    	if(Log.D()){
    		Log.d(TAG, "getFriendsList channelid = " + channelId);
    	}
    	
    	String selection = "type =? ";
    	String[] selectionArgs = new String[]{String.valueOf(1)};
    	
    	if ( channelId != null ) {
    		selection = "type=? AND channelid = ?";
    		selectionArgs = new String[]{String.valueOf(1), channelId};
    	}
        Cursor c = dbHelper.getReadableDatabase().query("friends9", COLUMNS_CONTENT_FETCHED, 
        		selection, selectionArgs , null, null, "pingyinhead ASC");
        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            
            ArrayList<String> result = new ArrayList<String>();
            while ( !c.isAfterLast() ) {
            	String cache = c.getString(0);
            	// Text of 20 characters or fewer has its double quotes stripped, so a stored
            	// "12345" (quotes included) becomes 12345; anything longer is parsed as a full
            	// User.
            	if ( cache.length() <= 20 ) {
            		// short content is a quoted id
            		result.add(cache.replace("\"", ""));
            		c.moveToNext();
            		continue;
            	}
           		 // A null User still adds an entry, null, so the list keeps one entry per row.
           		 User user = CommonUtils.fromJson(c.getString(0), User.class);
           		 result.add(user != null ? String.valueOf(user.id) : null);
           		 c.moveToNext();
           	 
            }
            
            return result;
        } catch (IOException e) {
            Log.e(TAG, "IOException:" , e);
        } finally {
            c.close();
        }

        return null;
   }
    
    /**
     * Like getFriendsList, but each entry also carries the name and pinyin, sorted by pingyinhead
     * and then name. Rows are de-duplicated by display name: only the first row for a name in that
     * order is kept, so two friends who share a name yield one entry. It returns null when no row
     * matches or when parsing a row throws.
     */
    public synchronized ArrayList<UserWithPinYinHeaderChar> getFriendsWithPinYin( String channelId ) {
    	if(Log.D()){
    		Log.d(TAG, "UserWithPinYinHeaderChar channelid = " + channelId);
    	}
    	
    	String selection = "type =? ";
    	String[] selectionArgs = new String[]{String.valueOf(1)};
    	if ( channelId != null ) {
    		selection = "type=? AND channelid = ?";
    		selectionArgs = new String[]{String.valueOf(1), channelId};
    	}
        Cursor c = dbHelper.getWritableDatabase().query("friends9", FRIEND_COLUMNS, 
        		selection, selectionArgs , null, null, "pingyinhead, name ASC");
        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            
            ArrayList<UserWithPinYinHeaderChar> result = new ArrayList<UserWithPinYinHeaderChar>();
            ArrayList<String> exist = new ArrayList<String>();
            
            while ( !c.isAfterLast() ) {
            	String name = c.getString(1);
            	// ArrayList.contains accepts null, so among rows with a null name only the first
            	// one is kept as well.
            	if(!exist.contains(name)){
                	String cache = c.getString(0);
                	String uid = null;
                	if ( cache.length() <= 20 ) {
                		// short content is a quoted id
                		uid = cache.replace("\"", "");
                	} else {
                		// If parsing yields null, uid stays null but the entry is still added.
                		User user = CommonUtils.fromJson(c.getString(0), User.class);
                		if(user != null){
                			uid = String.valueOf(user.id);
                		}
                	}
                	String pinyin = c.getString(2);
                	String pinyinInitials = c.getString(3);
                	result.add(new UserWithPinYinHeaderChar(uid, name, pinyin, pinyinInitials));
                	exist.add(name);
            	}
      		    c.moveToNext();   	 
            }
            
            return result;
        } catch (IOException e) {
            Log.e(TAG, "IOException:" , e);
        } finally {
            c.close();
        }

        return null;
   }

    /**
     * Matches uuid in any channel, because channelid is not part of this check.
     */
    public boolean hasFriend(String uuid) { 
        if (uuid == null) {
            return false;
        }
        Cursor c = dbHelper.getReadableDatabase().query("friends9", COLUMNS_UUID, 
        		"uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return false;
        }
        boolean exists = false;
        try {
            exists = c.moveToFirst();
        } finally {
            c.close();
        }
        return exists;
    }
    


    /**
     * Upsert on friends9: an update when any row already has this uuid, an insert otherwise. A
     * null uuid or value is ignored.
     */
    public synchronized void putFriendCache(String uuid, Object value, int sync, int type,
    	String channelid, String name, String pinyin, String pinyinhead, String syncsn) {
    	if(Log.D()){
    		Log.d(TAG, "putFriendCache uuid="+uuid);
    	}
    	if (value == null || uuid == null) {
            return;
        }

        if (hasFriend(uuid)) {
            updateFriendCache(uuid, value, sync, type, channelid, name, pinyin, pinyinhead, syncsn);
        } else {
            insertFriendCache(uuid, value, sync, type, channelid, name, pinyin, pinyinhead, syncsn);
        }
    }
    
    public synchronized void removeFriend( String uuid ) {
        if ( uuid != null ) {
            dbHelper.getWritableDatabase().delete("friends9", "uuid=?", new String[] { uuid });
        }
    }

    /**
     * Deletes rows of channel chid whose syncsn differs from the one given, meaning friends that
     * the sync pass tagged syncsn did not rewrite. For "s2", rows stored with "s1" go and rows
     * written with "s2" stay. Rows whose syncsn is NULL are not matched, since NULL != ? is never
     * true in SQL.
     */
    public synchronized void removeStaleFriends(String chid, String syncsn) {
        dbHelper.getWritableDatabase().delete("friends9", "channelid=? AND syncsn != ?", new String[] { chid, syncsn });
    }
    
    /**
     * Returns the created time of the 500th newest img9 row, counting rows of every type: they are
     * sorted newest first and the query skips 499. With 500 rows or fewer nothing exists at that
     * offset, so it returns 0, which trimImages treats as nothing to do. It also returns 0 after
     * an SQLException.
     */
    public synchronized long getImageCutoffTime() {
        try {
            Cursor cu = dbHelper.getReadableDatabase().rawQuery("SELECT created FROM img9 ORDER BY created desc LIMIT 1 OFFSET 499", null);
            if (cu != null) {
                try {
                    if (cu.moveToFirst()) {
                        return cu.getLong(0);
                    }
                } finally {
                    cu.close();
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "SQLException:" , e);
        }
        return 0L;
    }

    /**
     * Acts only on type 1 rows. Deletes the files of all rows created strictly before cutoff, then
     * deletes every type 1 row created at or before cutoff. Returns true when cutoff is 0 and
     * nothing was done, and false after an SQLException.
     */
    public synchronized boolean trimImages(long cutoff) {
    	
        // Stays true when cutoff is 0 or the cursor comes back null.
        boolean doInit = true;
        
        if (cutoff != 0L) {
            try {
                long lastTs = 0;
                Cursor cu = dbHelper.getReadableDatabase().rawQuery("SELECT created , content " +
                		"FROM img9 WHERE type = 1"
                		+ " ORDER BY created asc ", null);
                
                if (cu != null) {
                    try {
                        // Rows arrive oldest first, so the first row at or after cutoff ends the
                        // scan, because every later row is at least as new.
                        while (cu.moveToNext()) {
                            long ts = cu.getLong(0);
                            String fileName = cu.getString(1);

                            if (ts >= cutoff) {
                                break;
                            }
                            
                            // The file is removed during the scan, before any row is deleted, so a
                            // failure in the delete below leaves rows whose files are already
                            // gone.
                            deleteCachedFile(fileName);

                            lastTs = ts;
                        }

                    } finally {
                        cu.close();
                    }

                    // lastTs holds the newest created time below cutoff, or 0 if there is none.
                    // For a positive cutoff it is therefore below cutoff, so the else branch runs
                    // and the method returns false.
                    if (cutoff < lastTs) {
                        cutoff = lastTs;
                        doInit = true;
                    } else {
                        doInit = false;
                    }
                    
                    String whereClause = "created <= ? AND type = ?";
                    String whereArgs[] = new String[] { String.valueOf(cutoff), String.valueOf(1) };
                    int deleteRet = dbHelper.getWritableDatabase().delete("img9", whereClause, whereArgs);
            		if ( Log.D() ) {
            			Log.d(TAG, "delete result is " + deleteRet);

            		}
                }
            } catch (SQLException e) {
                Log.e(TAG, "SQLException:" , e);
                doInit = false;
            }
        }
        return doInit;
    }
    
    /**
     * The path is the directory string and fileName joined with nothing between them; for example,
     * "/x/img/" and "a.jpg" give /x/img/a.jpg. A file that does not exist is skipped, and the
     * result of delete is not checked.
     */
    private static void deleteCachedFile(String fileName) {
    	String filepath = CommonUtils.getImageDir() + fileName;
    	
        File file = new File(filepath);
        
        if ( file.exists() ) {
        	file.delete();
        }
    }
    
    /**
     * Reads one direct9 summary row into a DirectCount: the conversation key, the time of its
     * newest message, the message count, that message's JSON and the channel. It returns null when
     * no row matches or when any column read throws.
     */
    public synchronized DirectCount getDirectCount(String uuid) {
    	if(Log.D()){
    		Log.d(TAG, "getDirect");
    	}
    	
        Cursor c = dbHelper.getWritableDatabase().query("direct9", 
        		new String[]{"uuid", "modified", "count", "content", "channelid"}, 
        		"uuid= ?", new String[]{ uuid }, null, null, null);
        if (c == null) {
            return null;
        }

        try {
        	if (!c.moveToFirst()) {
        		return null;
        	}
            DirectCount direct = new DirectCount();
            direct.uuid = c.getString(0);
            direct.modified = c.getLong(1);
            direct.count = c.getInt(2);
            direct.content = c.getString(3);
            direct.channelId = c.getString(4);
            return direct;
        } catch (Exception e) {
            Log.e(TAG, "IOException:" , e);
        } finally {
            c.close();
        }

        return null;
    }
    
    /**
     * Parses the stored newest-message JSON back into a UMessage; a failure is logged and gives
     * null.
     */
    public synchronized UMessage getDirectMessage(String uuid) {
    	if(Log.D()){
    		Log.d(TAG, "getDirect");
    	}
    	
        Cursor c = dbHelper.getWritableDatabase().query("direct9", new String[]{"content"}, 
        		"uuid= ?", new String[]{ uuid }, null, null, null);
        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            UMessage um = CommonUtils.fromJson(c.getString(0), UMessage.class);
            return um;
        } catch (Exception e) {
            Log.e(TAG, "IOException:" , e);
        } finally {
            c.close();
        }

        return null;
    }
    
   
    /**
     * Runs the caller's selection against direct9 with the newest modified first, and fills only
     * uuid and channelId on each DirectCount. It returns null instead of an empty list when
     * nothing matches.
     */
    public synchronized ArrayList<DirectCount> getDirectList(String selection, String[] selectionArgs) {
    	if(Log.D()){
    		Log.d(TAG, "getDirect");
    	}
    	
        Cursor c = dbHelper.getWritableDatabase().query("direct9", 
        		new String[]{"uuid", "channelid"}, 
        		selection, selectionArgs, null, null, "modified desc");
        if (c == null) {
            return null;
        }
        try {
        	if (!c.moveToFirst()) {
        		return null;
        	}
        	ArrayList<DirectCount> result = new ArrayList<DirectCount>();
        	while ( !c.isAfterLast() ) {
        		DirectCount direct = new DirectCount();
        		direct.uuid = c.getString(0);
        		direct.channelId = c.getString(1);
        		result.add(direct);
        		c.moveToNext();
        	}

        	return result;
        } catch (Exception e) {
            Log.e(TAG, "Exception:" , e);
        } finally {
            c.close();
        }

        return null;
	}
    
	/**
	 * Counts messages per conversation. The key from buildDirectKey names the conversation; a
	 * stored count above 0 means a row exists, so updateDirect bumps it, and otherwise
	 * insertDirect adds a row with count 1. Any exception is logged and swallowed, including the
	 * NullPointerException that buildDirectKey throws for a null channel.
	 */
	public synchronized void putDirect(UMessage value, Channel channel) {
	    if (value == null) {
	        return;
	    }
	    if(Log.D()){
	    	Log.d(TAG, "putDirect uuid="+value._id);
	    }
	    
        String uuid;
        try {
        	uuid = buildDirectKey(value, channel);
            int count = getDirectRefCount(uuid);
	        if (count > 0) {
	            updateDirect(uuid,value, count, channel._id);
	        } else {
	        	insertDirect(uuid, value, channel._id);
	        }
        } catch (Exception e) {
            Log.e(TAG, "Exception:" , e);
        }
	}
    
    public synchronized void removeDirect( String uuid ) {
    	if(uuid != null){
    		if(Log.D()){
    			Log.d(TAG, "removeDirect uuid="+uuid);
    		}
    		dbHelper.getWritableDatabase().delete("direct9", "uuid=?", new String[] { uuid });
    	}
    }
    
    /**
     * Keys a conversation by channel and the other party. When the sender equals this account's
     * cache key the message was sent, so the recipient is used; otherwise the sender is. Channel
     * _id "c1" with a message sent to "u9" gives "c1_direct_u9".
     */
    public static String buildDirectKey(UMessage value, Channel channel){
    	String uuid;
    	if(WeiboMessages.userCacheKey(channel.profile.user_id).equals(value.sender)){
    		uuid = channel._id + "_direct_" + value.to;
    	} else {
    		uuid = channel._id + "_direct_" + value.sender;
    	}
    	return uuid;
    }
    
    /**
     * Returns the stored count, or 0 when uuid is null or no row exists; callers read 0 as meaning
     * there is no row.
     */
    private int getDirectRefCount(String uuid) {
        if (uuid == null) {
            return 0;
        }
        Cursor c = dbHelper.getReadableDatabase().query("direct9", new String[]{"count"}, "uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return 0;
        }

        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            c.close();
        }
        return 0;
    }
    
    /**
     * Returns the stored message time, or 0 when uuid is null or no row exists.
     */
    private long getDirectModified(String uuid) {
        if (uuid == null) {
            return 0;
        }
        Cursor c = dbHelper.getReadableDatabase().query("direct9", new String[]{"modified"}, "uuid=?", new String[] { uuid } , null, null, null);
        if (c == null) {
            return 0;
        }

        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return 0;
    }
    
    /**
     * modified holds the message's own time rather than the write time, so getDirectList orders
     * conversations by their newest message. A serialization IOException propagates to putDirect,
     * which logs it.
     */
    private void insertDirect(String uuid, UMessage message, String chid) throws IOException {
        if (uuid == null || chid == null) {
            return;
        }
        
        ContentValues values = new ContentValues();

        values.put("uuid", uuid);
        values.put("created", System.currentTimeMillis());
        values.put("modified", message.messageTime);

        String json = CommonUtils.toJson(message);
        values.put("content", json);
        values.put("count", 1);
        values.put("channelid", chid);
        
        dbHelper.getWritableDatabase().insert("direct9", "uuid", values);
    }
    
    /**
     * Undoes one putDirect. A count of 0 or 1 removes the row; otherwise the count drops by one
     * and the passed message becomes the stored latest whatever its time, so count 3 becomes 2
     * with modified set to message.messageTime. If serialization fails, count and modified are
     * still updated and the old content stays. Calling the synchronized removeDirect from here
     * works because Java monitors are reentrant.
     */
    public synchronized void decrementDirect(String uuid, UMessage message) {
        if (uuid == null) {
            return;
        }

        int count = getDirectRefCount(uuid);

        if (count < 2) {
            removeDirect(uuid);
        } else {
            ContentValues values = new ContentValues();
            values.put("modified", message.messageTime);
			try {
				String json = CommonUtils.toJson(message);
				values.put("content", json);
			} catch (IOException e) {
			    e.printStackTrace();
			}
            values.put("count", count - 1);
            dbHelper.getWritableDatabase().update("direct9", values, "uuid=?", new String[] { uuid });
        }
    }
    
    /**
     * Replaces content and modified only when the message is strictly newer than the stored one.
     * Out-of-order arrivals still raise the count but do not overwrite the latest message: with a
     * stored time of 1000 and a message at 900, count 4 becomes 5 and content stays the same.
     */
    private void updateDirect(String uuid, UMessage message, int count, String chid) throws IOException {
        if (uuid == null || chid == null) {
            return;
        }

        ContentValues values = new ContentValues();
        
        long ts = getDirectModified(uuid);
        if (ts < message.messageTime) {
            values.put("modified", message.messageTime);
			String json = CommonUtils.toJson(message);
			values.put("content", json);
        }
        values.put("count", count + 1);
        dbHelper.getWritableDatabase().update("direct9", values, "uuid=?", new String[] { uuid });

    }
    
    /**
     * Returns the raw content strings of the channel's trend9 rows. With no ORDER BY, the order is
     * whatever SQLite returns; the uuid column is fetched but not read.
     */
    public synchronized ArrayList<String> getTrends(String channelId) {
    	if(Log.D()){
    		Log.d(TAG, "getTrends channelid = " + channelId);
    	}
    	
        Cursor c = dbHelper.getWritableDatabase().query("trend9", 
        		COLUMNS_CONTENT_UUID, "channelid = ?", 
        		new String[] {channelId}, null, null, null);
        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            
            ArrayList<String> result = new ArrayList<String>();
            while ( !c.isAfterLast() ) {
            	String trend = c.getString(0);
            	result.add(trend);
            	c.moveToNext();
            }
            
            return result;
        } catch (Exception e) {
            Log.e(TAG, "IOException:" , e);
        } finally {
            c.close();
        }

        return null;
   }
    
   /**
    * Recomputes name, pingyin and pingyinhead on each friends9 row from the Profile stored in
    * cache9 under the same uuid. It is static and works on the db it is given, without the
    * singleton or its lock. All uuids are collected and that cursor is closed before any update
    * runs. A uuid with no cache9 row, with JSON that fails to parse, or whose Profile comes back
    * null is left unchanged.
    */
   static void refreshFriendNames(Context context, SQLiteDatabase db) {
		ArrayList<String> uuids = new ArrayList<String>();
		Cursor c = db.query("friends9", COLUMNS_UUID, null, null, null, null, null);
		
		if ( c != null ) {
			try {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						uuids.add(c.getString(0));
						c.moveToNext();
					}
				}
			} finally {
				c.close();
			}
		}
		
		for(String key: uuids){
    		c = db.query("cache9", 
            		COLUMNS_CONTENT_FETCHED, 
            		"uuid=?", new String[] { key } , null, null, null);
            if (c == null) {
                continue;
            }
            try {
                String cache = null;
                if ( c.moveToFirst()) {
                	JsonNode node = null;
                	try {
                        cache = c.getString(0);
                        node = CommonUtils.parseJson(cache);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException:" , e);
                    }
                    if (node != null) {
                        try {
						// The Profile's screen_name feeds both pinyin conversions, which take the
						// context, and the three results are written together with a fresh
						// modified time.
						Profile obj = CommonUtils.fromJsonNode(node, Profile.class);
						if(obj != null){
							String name = obj.screen_name;
							String pinyin = PinyinUtil.convertToPinyin(context, name);
							String gIndex = PinyinUtil.convertToInitials(context, name);
							ContentValues values = new ContentValues();
							values.put("modified", System.currentTimeMillis());
							values.put("name", name);
							values.put("pingyin", pinyin);
							values.put("pingyinhead", gIndex);
							db.update("friends9", values, "uuid=?", new String[] { key });
						}
                        } catch (IOException e) {
    						Log.e(TAG, "error when deserilizing profile", e);
                        }
                    }
                }
            } finally {
            	c.close();
            }

    	}
    }
   
   
   /**
    * type is always 1 for html rows. If serialization fails, the error is logged and the row is
    * still inserted, only without a content value.
    */
   private void insertHtml(String uuid, WebviewFile value, int sync) {
       if (uuid == null || value == null) {
           return;
       }
       
       ContentValues values = new ContentValues();

       values.put("uuid", uuid);
       values.put("modified", System.currentTimeMillis());
       values.put("created", System.currentTimeMillis());
       values.put("type", 1);
       values.put("sync", sync);
       try {
       	String json = CommonUtils.toJson(value) ;
           values.put("content", json);
       } catch (IOException e) {
           Log.e(TAG, "IOException" , e);
       }
       
       values.put("fetched", 0);

       dbHelper.getWritableDatabase().insert("html9", "uuid", values);
   }


   /**
    * If serialization fails, the row still receives new sync, modified and fetched values while
    * its old content stays.
    */
   private void updateHtml(String uuid, WebviewFile value, int sync) {
       if ( uuid != null && value != null ) {
           ContentValues values = new ContentValues();
           values.put("type", 1);
           values.put("sync", sync);
           try {
              	String json = CommonUtils.toJson(value) ;
                  values.put("content", json);
              } catch (IOException e) {
                  Log.e(TAG, "IOException" , e);
              }
           values.put("modified", System.currentTimeMillis());
           values.put("fetched", 0);
           
           dbHelper.getWritableDatabase().update("html9", values, "uuid=?", new String[] { uuid });

       }
   }

   /**
    * Deserializes the stored JSON into a WebviewFile; it returns null when uuid is null, when the
    * row is missing, or when parsing fails.
    */
   public synchronized WebviewFile getHtml( String uuid) {
   	
       if (uuid == null) {
           return null;
       }

       Cursor c = dbHelper.getWritableDatabase().query("html9", COLUMNS_CONTENT_FETCHED,
               "uuid=?", new String[] { uuid } , null, null, null);
       if (c == null) {
           return null;
       }

       try {
           if (!c.moveToFirst()) {
               return null;
           }
           String user = c.getString(0);
           try {
       	     WebviewFile html = CommonUtils.fromJson(user, WebviewFile.class);
       	     return html;
            } catch (IOException e) {
                Log.e(TAG, "IOException" , e);
            }
       } finally {
           c.close();
       }
       
       return null;
   }
   
   private boolean hasHtml(String uuid) {
       if (uuid == null) {
           return false;
       }
       
       Cursor c = dbHelper.getReadableDatabase().query("html9", COLUMNS_UUID, 
       		"uuid=?", new String[] { uuid } , null, null, null);
       if (c == null) {
           return false;
       }
       boolean exists = false;
       try {
           exists = c.moveToFirst();
       } finally {
           c.close();
       }
       return exists;
   }

   /**
    * Needs a non-null fileName inside value as well as a uuid and value; otherwise the call
    * returns without writing.
    */
   public synchronized void putHtml(String uuid, WebviewFile value, int sync) {

       if (uuid == null || value == null || value.fileName == null) {
           return;
       }

       if (hasHtml(uuid)) {
           updateHtml(uuid, value, sync);
       } else {
           insertHtml(uuid, value, sync);
       }
   }
   
   /**
    * Deletes only the row; nothing on disk is touched here.
    */
   public synchronized void removeHtml( String uuid ) {
       if ( uuid != null ) {
           dbHelper.getWritableDatabase().delete("html9", "uuid=?", new String[] { uuid });
       }
   }

   /**
    * Counts html9 rows; it returns 0 when the query throws an SQLException or yields no row.
    */
   public synchronized int getHtmlCount() {
       try {
           Cursor cu = this.dbHelper.getReadableDatabase().rawQuery("SELECT count(*) FROM html9", null);
           if (cu != null) {
               try {
                   if (cu.moveToFirst()) {
                       return cu.getInt(0);
                   }
               } finally {
                   cu.close();
               }
           }
       } catch (SQLException e) {
           Log.e(TAG, "SQLException:" , e);
       }
       return 0;
   }

}
