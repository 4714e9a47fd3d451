/*
 * Persists and queries message rows across three SQLite databases, inbox, archive and trash, each
 * opened through its own MessageDbHelper and each holding a table named msg1. Callers get the one
 * shared instance through getInstance and name a folder id, which getDatabase maps to one of the
 * three databases. Public methods are synchronized on that instance, so an existence check and the
 * insert or update that follows it run with no other store call in between. Writes flatten a
 * UMessage into ContentValues. Reads rebuild it with cursorToMessage by column position in
 * MSG_COLUMNS, preferring the copy MessageUtil already caches, and flag and count updates rewrite
 * a few columns and then refresh that cache.
 */
package com.rennozo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rennozo.business.MessageUtil;
import com.rennozo.data.Member;
import com.rennozo.data.UMessage;
import com.rennozo.util.Log;

import java.util.ArrayList;

/**
 * 消息存储和查询的底层实现类。
 */
public class MessageStore {

	static final String TAG = "RennoZo." + MessageStore.class.getSimpleName();

	/**
	 * Column order matters here: cursorToMessage and getMessageFromCursor read values by index, so
	 * uuid must stay at index 0, and any insertion or reordering here has to be mirrored in those
	 * index numbers.
	 */
	public static final String[] MSG_COLUMNS = { "uuid", "rev", "status",
			"modified", "created", "fetched", "sync", "appid", "apptypes",
			"subject", "body", "attachment", "appfields", "topic", "tags",
			"sender", "receiver", "cc", "bcc", "messagetime", "receivetime",
			"refuuid", "innerid", "msgtype", "msgflag1", "msgflag2",
			"msgscore", "msgmemo", "sharelevel", "locinfo", "longitude",
			"latitude", "altitude", "sensorinfo", "inchannelids",
			"outchannelids", "channelinfo", "countforward", "countcomment",
			"countscore", "totalscore", "nickname", "username", "zoneids",
			"orgmsg", "senderinfo" };

	/**
	 * Projection for existence checks, which only need to know whether a row came back at all.
	 */
	public static final String[] UUID_COLUMNS = { "uuid" };

	/**
	 * Each folder group lives in its own file, umsgInbox.db, umsgArchive.db or umsgTrash.db, and
	 * each file has the same msg1 table. The same uuid can therefore exist in more than one
	 * database at once, which updateStarFlag and setOptionFlag rely on.
	 */
	private final MessageDbHelper inboxDb;
	private final MessageDbHelper archiveDb;
	private final MessageDbHelper trashDb;

	private MessageStore(final Context applicationContext) {
		inboxDb = new MessageDbHelper(applicationContext, "umsgInbox.db");
		archiveDb = new MessageDbHelper(applicationContext, "umsgArchive.db");
		trashDb = new MessageDbHelper(applicationContext, "umsgTrash.db");
	}

	private static MessageStore instance = null;

	/**
	 * Creates the instance on the first call. The method is synchronized on the class, so two
	 * threads cannot build two stores. Only the application context is passed on, so the store
	 * does not hold whichever component happened to ask first.
	 */
	public static synchronized MessageStore getInstance(final Context context) {
		if (null == instance) {
			instance = new MessageStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Builds a full row from msg and inserts it into msg1; a message without a uuid is skipped
	 * without any error. Reference-typed fields are added only when non-null, so their columns are
	 * left out of the insert, while primitive fields are always written. fetched always starts at
	 * 0 and sync takes the caller's value. List-like fields go through the message's convert
	 * methods to be stored as strings, matching the fill methods used when reading.
	 */
	private void insertMessage(final MessageDbHelper helper,
			final UMessage msg, final int sync) {
		if (null == msg || null == msg._id) {
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("uuid", msg._id);
		if (null != msg._rev) {
			values.put("rev", msg._rev);
		}
		values.put("status", msg.status);
		values.put("modified", msg.modified);
		values.put("created", msg.created);

		values.put("sync", sync);
		values.put("fetched", 0);

		values.put("appid", msg.appId);
		if (null != msg.appTypes) {
			values.put("apptypes", msg.convertAppTypesStr());
		}
		if (null != msg.subject) {
			values.put("subject", msg.subject);
		}
		if (null != msg.body) {
			values.put("body", msg.body);
		}
		if (null != msg.attachment) {
			values.put("attachment", msg.convertAttachmentStr());
		}
		if (null != msg.appFields) {
			values.put("appfields", msg.convertAppFieldStr());
		}

		if (null != msg.topic) {
			values.put("topic", msg.topic);
		}
		if (null != msg.tags) {
			values.put("tags", msg.convertTagsStr());
		}
		if (null != msg.sender) {
			values.put("sender", msg.sender);
		}
		if (null != msg.to) {
			values.put("receiver", msg.to);
		}
		if (null != msg.cc) {
			values.put("cc", msg.cc);
		}
		if (null != msg.bcc) {
			values.put("bcc", msg.bcc);
		}
		values.put("messagetime", msg.messageTime);
		values.put("receivetime", msg.receiveTime);

		if (null != msg.refUuid) {
			values.put("refuuid", msg.refUuid);
		}
		if (null != msg.innerId) {
			values.put("innerid", msg.innerId);
		}

		values.put("msgtype", msg.msgType);
		values.put("msgflag1", msg.msgFlag1);
		values.put("msgflag2", msg.msgFlag2);

		values.put("msgscore", msg.msgScore);
		if (null != msg.msgMemo) {
			values.put("msgmemo", msg.msgMemo);
		}

		values.put("sharelevel", msg.shareLevel);
		if (null != msg.locInfo) {
			values.put("locinfo", msg.convertLocInfoStr());
		}
		values.put("longitude", msg.longitude);
		values.put("latitude", msg.latitude);
		values.put("altitude", msg.altitude);
		if (null != msg.sensorInfo) {
			values.put("sensorinfo", msg.convertSensorInfoStr());
		}

		if (null != msg.inChannelIds) {
			values.put("inchannelids", msg.convertInChannelIdsStr());
		}
		if (null != msg.outChannelIds) {
			values.put("outchannelids", msg.convertOutChannelIdsStr());
		}
		if (null != msg.channelInfo) {
			values.put("channelinfo", msg.convertChannelInfoStr());
		}

		values.put("countforward", msg.countForward);
		values.put("countcomment", msg.countComment);
		values.put("countscore", msg.countScore);
		values.put("totalscore", msg.totalScore);
		if (null != msg.nickName) {
			values.put("nickname", msg.nickName);
		}
		if (null != msg.userName) {
			values.put("username", msg.userName);
		}

		if (null != msg.zoneIds) {
			values.put("zoneids", msg.convertZoneIdsStr());
		}
		if (null != msg.orgMsg) {
			values.put("orgmsg", msg.convertOrgMsgStr());
		}
		if (null != msg.senderInfo) {
			values.put("senderinfo", msg.convertSenderInfo());
		}

		// The second argument is SQLite's null-column hack. It only matters when values is empty,
		// which cannot happen here because uuid is always put.
		helper.getWritableDatabase().insert("msg1", "uuid", values);
	}

	/**
	 * Overwrites the row whose uuid equals msg._id. Null fields are left out of values, so the
	 * UPDATE keeps whatever those columns already held, and a field set to null on the message is
	 * not erased in the database. uuid appears only in the WHERE clause, and fetched is reset to 0
	 * on every update.
	 */
	private void updateMessage(final MessageDbHelper helper,
			final UMessage msg, final int sync) {
		if (null == msg || null == msg._id) {
			return;
		}
		final ContentValues values = new ContentValues();
		if (null != msg._rev) {
			values.put("rev", msg._rev);
		}
		values.put("status", msg.status);
		values.put("modified", msg.modified);
		values.put("created", msg.created);

		values.put("sync", sync);

		values.put("appid", msg.appId);
		if (null != msg.appTypes) {
			values.put("apptypes", msg.convertAppTypesStr());
		}
		if (null != msg.subject) {
			values.put("subject", msg.subject);
		}
		if (null != msg.body) {
			values.put("body", msg.body);
		}
		if (null != msg.attachment) {
			values.put("attachment", msg.convertAttachmentStr());
		}
		if (null != msg.appFields) {
			values.put("appfields", msg.convertAppFieldStr());
		}

		if (null != msg.topic) {
			values.put("topic", msg.topic);
		}
		if (null != msg.tags) {
			values.put("tags", msg.convertTagsStr());
		}
		if (null != msg.sender) {
			values.put("sender", msg.sender);
		}
		if (null != msg.to) {
			values.put("receiver", msg.to);
		}
		if (null != msg.cc) {
			values.put("cc", msg.cc);
		}
		if (null != msg.bcc) {
			values.put("bcc", msg.bcc);
		}
		values.put("messagetime", msg.messageTime);
		values.put("receivetime", msg.receiveTime);

		if (null != msg.refUuid) {
			values.put("refuuid", msg.refUuid);
		}
		if (null != msg.innerId) {
			values.put("innerid", msg.innerId);
		}

		values.put("msgtype", msg.msgType);
		values.put("msgflag1", msg.msgFlag1);
		values.put("msgflag2", msg.msgFlag2);

		values.put("msgscore", msg.msgScore);
		if (null != msg.msgMemo) {
			values.put("msgmemo", msg.msgMemo);
		}

		values.put("sharelevel", msg.shareLevel);
		if (null != msg.locInfo) {
			values.put("locinfo", msg.convertLocInfoStr());
		}
		values.put("longitude", msg.longitude);
		values.put("latitude", msg.latitude);
		values.put("altitude", msg.altitude);
		if (null != msg.sensorInfo) {
			values.put("sensorinfo", msg.convertSensorInfoStr());
		}

		if (null != msg.inChannelIds) {
			values.put("inchannelids", msg.convertInChannelIdsStr());
		}
		if (null != msg.outChannelIds) {
			values.put("outchannelids", msg.convertOutChannelIdsStr());
		}
		if (null != msg.channelInfo) {
			values.put("channelinfo", msg.convertChannelInfoStr());
		}

		values.put("countforward", msg.countForward);
		values.put("countcomment", msg.countComment);
		values.put("countscore", msg.countScore);
		values.put("totalscore", msg.totalScore);
		if (null != msg.nickName) {
			values.put("nickname", msg.nickName);
		}
		if (null != msg.userName) {
			values.put("username", msg.userName);
		}

		if (null != msg.zoneIds) {
			values.put("zoneids", msg.convertZoneIdsStr());
		}
		if (null != msg.orgMsg) {
			values.put("orgmsg", msg.convertOrgMsgStr());
		}
		if (null != msg.senderInfo) {
			values.put("senderinfo", msg.convertSenderInfo());
		}
		values.put("fetched", 0);

		final String where = "uuid=?";
		final String[] whereArgs = new String[1];
		whereArgs[0] = msg._id;
		helper.getWritableDatabase().update("msg1", values, where,
				whereArgs);
		
		// Keeps MessageUtil's in-memory copy in line with the row just written, because
		// getMessageFromCursor hands out cached instances ahead of database rows.
		MessageUtil.updateCachedMessage(msg);
	}

	/**
	 * Narrow update used by the flag-changing methods: it writes only modified, sync and both flag
	 * words and leaves every other column untouched.
	 */
	private void updateFlags(final MessageDbHelper helper, final UMessage msg,
			final int sync) {
		if (null == msg || null == msg._id) {
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("modified", msg.modified);
		values.put("sync", sync);
		values.put("msgflag1", msg.msgFlag1);
		values.put("msgflag2", msg.msgFlag2);

		final String where = "uuid=?";
		final String[] whereArgs = new String[1];
		whereArgs[0] = msg._id;
		helper.getWritableDatabase().update("msg1", values, where,
				whereArgs);
		
		MessageUtil.updateCachedMessage(msg);
	}

	/**
	 * Query message by folder and uuid.
	 */
	public synchronized UMessage getMessage(final int folderId, final String uuid) {
		// An unknown folder id yields no helper and therefore null, the same result as a uuid with
		// no row.
		final MessageDbHelper helper = getDatabase(folderId);
		return (null == helper) ? null : queryMessage(helper, uuid);
	}

	/**
	 * Count archived messages in channel.
	 */
	public synchronized int countInChannel(final String channelId) {
		int count = 0;
		if (null == channelId) {
			return count;
		}
		try {
			final String sql = "select count(*) from msg1 where inchannelids like ?";
			// inchannelids is matched with LIKE '%,id,%', so an id counts only when commas
			// surround it in the stored string. For channelId 7, the value ',3,7,9,' matches but
			// ',17,' does not. Only the archive database is counted.
			final String selectionArgs[] = { "%," + channelId + ",%" };
			final Cursor c = archiveDb.getReadableDatabase().rawQuery(sql,
					selectionArgs);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						count = c.getInt(0);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
		return count;
	}

	/**
	 * Returns the first row whose uuid matches, or null for a null uuid or no match. Unlike
	 * queryList, this always builds a fresh UMessage and never consults the cache. An SQLException
	 * while reading the row is logged and gives null, but one thrown by the query call itself
	 * reaches the caller.
	 */
	private UMessage queryMessage(final MessageDbHelper helper,
			final String uuid) {
		UMessage msg = null;
		if (null == uuid) {
			return msg;
		}
		final Cursor c = helper.getReadableDatabase().query("msg1",
				MSG_COLUMNS, "uuid=?", new String[] { uuid }, null,
				null, null);
		if (null != c) {
			try {
				if (c.moveToFirst()) {
					msg = cursorToMessage(c);
				}
			} catch (final SQLException e) {
				Log.e(TAG, "SQLException:", e);
			} finally {
				c.close();
			}
		}
		return msg;
	}

	/**
	 * Expects a cursor positioned on a row projected with MSG_COLUMNS, and each index is that
	 * column's position; for example, 15 is sender and 34 is inchannelids. Indices 5 and 6,
	 * fetched and sync, are not read, so those values never reach the UMessage. String columns
	 * that hold lists are handed to the message's fill methods to be parsed.
	 */
	private UMessage cursorToMessage(final Cursor c) {
		final UMessage msg = new UMessage();

		msg._id = c.getString(0);
		msg._rev = c.getString(1);
		msg.status = c.getInt(2);
		msg.modified = c.getLong(3);
		msg.created = c.getLong(4);

		msg.appId = c.getInt(7);
		msg.fillAppTypes(c.getString(8));

		msg.subject = c.getString(9);
		msg.body = c.getString(10);
		msg.fillAttachment(c.getString(11));
		msg.fillAppFields(c.getString(12));

		msg.topic = c.getString(13);
		msg.fillTags(c.getString(14));
		msg.sender = c.getString(15);
		msg.to = c.getString(16);
		msg.cc = c.getString(17);
		msg.bcc = c.getString(18);
		msg.messageTime = c.getLong(19);
		msg.receiveTime = c.getLong(20);

		msg.refUuid = c.getString(21);
		msg.innerId = c.getString(22);

		msg.msgType = c.getInt(23);
		msg.msgFlag1 = c.getInt(24);
		msg.msgFlag2 = c.getInt(25);

		msg.msgScore = c.getInt(26);
		msg.msgMemo = c.getString(27);

		msg.shareLevel = c.getInt(28);
		msg.fillLocInfo(c.getString(29));
		msg.longitude = c.getInt(30);
		msg.latitude = c.getInt(31);
		msg.altitude = c.getInt(32);
		msg.fillSensorInfo(c.getString(33));

		msg.fillInChannelIds(c.getString(34));
		msg.fillOutChannelIds(c.getString(35));
		msg.fillChannelInfo(c.getString(36));

		msg.countForward = c.getInt(37);
		msg.countComment = c.getInt(38);
		msg.countScore = c.getInt(39);
		msg.totalScore = c.getInt(40);
		msg.nickName = c.getString(41);
		msg.userName = c.getString(42);

		msg.fillZoneIds(c.getString(43));
		msg.fillOrgMsg(c.getString(44));
		msg.fillSenderInfo(c.getString(45));

		return msg;
	}

	// Prefers the cached instance of the message over a fresh one.
	private UMessage getMessageFromCursor(final Cursor cursor) {
		if (null == cursor) {
			return null;
		}
		// Index 0 is uuid because MSG_COLUMNS lists it first. When the cache has an instance for
		// this uuid, the row's own values are ignored and that instance is returned, so callers of
		// queryList can receive objects shared with other parts of the app.
		final String uuid = cursor.getString(0);
		UMessage msg = MessageUtil.getCachedMessage(uuid);
		if (null == msg) {
			msg = cursorToMessage(cursor);
		}
		return msg;
	}

	/**
	 * Checks for a row with this uuid in the given database. A null uuid, a null helper or a null
	 * database all count as absent.
	 */
	private boolean existsInDb(final MessageDbHelper helper, final String uuid) {
		boolean exists = false;
		if (null == uuid || null == helper) {
			return exists;
		}
		final SQLiteDatabase db = helper.getReadableDatabase();
		if (null == db) {
			return exists;
		}
		final Cursor c = db.query("msg1", UUID_COLUMNS, "uuid=?",
				new String[] { uuid }, null, null, null);
		if (null != c) {
			try {
				if (c.moveToFirst()) {
					exists = true;
				}
			} finally {
				c.close();
			}
		}
		return exists;
	}

	/**
	 * @return true if a message with the given uuid is in the archive database.
	 */
	public synchronized boolean existsInArchive(final String uuid) {
		boolean exists = false;
		if (null == uuid) {
			return exists;
		}

		// Same single-uuid probe as existsInDb, but fixed to the archive database and reachable
		// from outside the class.
		final Cursor c = archiveDb.getReadableDatabase().query(
				"msg1", UUID_COLUMNS, "uuid=?",
				new String[] { uuid }, null, null, null);
		if (null != c) {
			try {
				if (c.moveToFirst()) {
					exists = true;
				}
			} finally {
				c.close();
			}
		}
		return exists;
	}

	/**
	 * Upsert by uuid: it updates when the row exists and inserts otherwise. The check and the
	 * write are separate statements, which is why every caller runs under the store's monitor. An
	 * SQLException from either path is logged and swallowed, so callers get no sign that the save
	 * failed.
	 */
	private void saveMessage(final MessageDbHelper helper, final UMessage msg,
			final int sync) {
		try {
			if (null != msg && null != msg._id) {
				if (existsInDb(helper, msg._id)) {
					updateMessage(helper, msg, sync);
				} else {
					insertMessage(helper, msg, sync);
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
	}

	 public synchronized void saveInbox(final UMessage msg, final int sync) {
		saveMessage(inboxDb, msg, sync);
	 }

	public synchronized void saveArchive(final UMessage msg, final int sync) {
		saveMessage(archiveDb, msg, sync);
	}

	/**
	 * Inserts only when the inbox has no row with this uuid; an existing row stays exactly as it
	 * is, whereas saveInbox would overwrite it.
	 */
	public synchronized void saveIfAbsentInbox(final UMessage msg,
			final int sync) {
		try {
			if (null != msg && null != msg._id) {
				final String uuid = msg._id;
				if (!existsInDb(inboxDb, uuid)) {
					insertMessage(inboxDb, msg, sync);
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
	}

	/**
	 * Archive counterpart of saveIfAbsentInbox, with the same rule that an existing row is never
	 * touched.
	 */
	public synchronized void saveIfAbsentArchive(final UMessage msg,
			final int sync) {
		try {
			if (null != msg && null != msg._id) {
				final String uuid = msg._id;
				if (!existsInDb(archiveDb, uuid)) {
					insertMessage(archiveDb, msg, sync);
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
	}

	/**
	 * Removes every row with this uuid. A null uuid does nothing, and an SQLException is logged
	 * rather than thrown.
	 */
	private void deleteFromDb(final MessageDbHelper helper, final String uuid) {
		if (null != uuid) {
			try {
				helper.getWritableDatabase().delete("msg1",
						"uuid=?", new String[] { uuid });
			} catch (final SQLException e) {
				Log.e(TAG, "SQLException:", e);
			}
		}
	}

	public synchronized void deleteFromInbox(final String uuid) {
		deleteFromDb(inboxDb, uuid);
	}

	/**
	 * Runs a caller-supplied selection against msg1 and turns each row into a message through
	 * getMessageFromCursor, cache first. It returns an empty list when nothing matches and null
	 * when the query fails or gives no cursor, so callers must handle both. selection and
	 * sortOrder go into the SQL as given, and only selectionArgs are bound.
	 */
	private ArrayList<UMessage> queryList(final MessageDbHelper helper,
			final String selection, final String[] selectionArgs,
			final String sortOrder, final String limit) {
		ArrayList<UMessage> list;
		try {
			list = null;
			final Cursor c = helper.getReadableDatabase().query("msg1",
					MSG_COLUMNS, selection, selectionArgs, null, null,
					sortOrder, limit);
			if (null != c) {
				try {
					list = new ArrayList<UMessage>();
					// On an empty cursor, moveToFirst leaves it after the last row, so the loop
					// body never runs and the list stays empty.
					c.moveToFirst();
					while (!c.isAfterLast()) {
						final UMessage msg = getMessageFromCursor(c);
						list.add(msg);
						c.moveToNext();
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
			list = null;
		}
		return list;
	}

	/**
	 * The three public list queries differ only in which database they read. The where clause is
	 * logged when debug logging is on, and queryList's null-versus-empty result passes straight
	 * through.
	 */
	public synchronized ArrayList<UMessage> queryInboxMessages(
			final String where, final String[] whereArgs,
			final String orderBy, final String limit) {
		if (Log.D()) {
			Log.d(TAG, "queryInboxMessages where=" + where);
		}
		final ArrayList<UMessage> list = queryList(inboxDb, where, whereArgs,
				orderBy, limit);
		return list;
	}

	public synchronized ArrayList<UMessage> queryArchiveMessages(
			final String where, final String[] whereArgs,
			final String orderBy, final String limit) {
		if (Log.D()) {
			Log.d(TAG, "queryArchiveMessages where=" + where);
		}
		final ArrayList<UMessage> list = queryList(archiveDb, where,
				whereArgs, orderBy, limit);
		return list;
	}

	public synchronized ArrayList<UMessage> queryTrashMessages(
			final String where, final String[] whereArgs,
			final String orderBy, final String limit) {
		if (Log.D()) {
			Log.d(TAG, "queryTrashMessages where=" + where);
		}
		final ArrayList<UMessage> list = queryList(trashDb, where, whereArgs,
				orderBy, limit);
		return list;
	}

	/*
	 * Deletes inbox messages up to the given time, but never more than the 50
	 * oldest ones. Returns false if the limit cut the deletion short.
	 */
	public synchronized boolean trimOldInboxMessages(long timestamp) {
		boolean isOldestTimestamp = true;
		try {
			// A zero timestamp leaves the inbox untouched and reports true at once.
			if (timestamp == 0) {
				return isOldestTimestamp;
			}
			// Looks up the messagetime of the 50th oldest inbox row that passes the appid and
			// apptypes filter, because OFFSET 49 skips the first 49. If fewer than 50 such rows
			// exist, no row comes back and the method returns true without deleting anything.
			final String sql = "SELECT messagetime FROM msg1"
					+ " WHERE appid = 10500105 AND apptypes not like '%,118,%'"
					+ " ORDER BY messagetime asc LIMIT 1 OFFSET 49";
			final Cursor c = inboxDb.getReadableDatabase().rawQuery(sql, null);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						final long timeOfDeletedMessage = c.getLong(0);
						// For example, asked for timestamp 1000 while the 50th oldest row is at
						// 800, the boundary drops to 800 and the result becomes false. If that row
						// is at 1200, the caller's 1000 stands and the result stays true.
						if (timeOfDeletedMessage < timestamp) {
							timestamp = timeOfDeletedMessage;
							isOldestTimestamp = false;
						}
					} else {
						return isOldestTimestamp;
					}
				} finally {
					c.close();
				}
			} else {
				return isOldestTimestamp;
			}

			// Uses the same appid and apptypes filter as the lookup, so only the rows that were
			// ranked can be deleted.
			final String where = "messagetime <= ?"
					+ " AND appid = 10500105 AND apptypes not like '%,118,%'";
			final String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(timestamp);
			final int result = inboxDb.getWritableDatabase().delete(
					"msg1", where, whereArgs);
			if (Log.D()) {
				Log.d(TAG, "delete result is " + result);
			}
		} catch (final SQLException e) {
			// A failure also reports false, the same answer as a deletion cut short by the limit.
			Log.e(TAG, "SQLException:", e);
			isOldestTimestamp = false;
		}
		return isOldestTimestamp;
	}

	/**
	 * Counts filtered inbox rows with messagetime at or after timestamp, using the same appid and
	 * apptypes filter as trimOldInboxMessages. The timestamp is written into the SQL text as a
	 * decimal number rather than bound.
	 */
	public synchronized int countSince(final long timestamp) {
		int count = 0;
		try {
			final String sql = "SELECT count(*) FROM msg1"
					+ " WHERE appid = 10500105 AND messagetime>="
					+ timestamp
					+ " AND apptypes not like '%,118,%'";
			final Cursor c = inboxDb.getReadableDatabase().rawQuery(sql, null);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						count = c.getInt(0);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
		return count;
	}

	/**
	 * Returns the messagetime of the 1000th newest filtered inbox row, through descending order
	 * and OFFSET 999. It returns 0 when there are fewer than 1000 such rows or the query fails.
	 * With exactly 1000 rows, the result is the oldest row's time.
	 */
	public synchronized long getMessageTimeThreshold() {
		long timestamp = 0L;
		try {
			final String sql = "SELECT messagetime"
					+ " FROM msg1 WHERE appid = 10500105 AND"
					+ " apptypes not like '%,118,%' ORDER BY"
					+ " messagetime desc LIMIT 1 OFFSET 999";
			final Cursor c = inboxDb.getReadableDatabase().rawQuery(sql, null);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						timestamp = c.getLong(0);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
		return timestamp;
	}

	/**
	 * Takes the largest innerid among all inbox rows from timestamp on, without the appid filter
	 * used by the other inbox counts. With no matching rows, max() yields SQL NULL, so the result
	 * is null.
	 */
	public synchronized String getMaxInnerIdSince(final long timestamp) {
		String maxInnerId = null;
		try {
			final String sql = "SELECT max(innerid) FROM msg1"
					+ " WHERE messagetime >=" + timestamp;
			if (Log.D()) {
				Log.d(TAG, sql);
			}
			final Cursor c = inboxDb.getReadableDatabase().rawQuery(sql, null);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						maxInnerId = c.getString(0);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
		return maxInnerId;
	}

	/**
	 * Counts every archive row, with no filter.
	 */
	public synchronized int countArchive() {
		int count = 0;
		try {
			final String sql = "SELECT" + " count(*)" + " FROM msg1";
			final Cursor c = archiveDb.getReadableDatabase().rawQuery(sql, null);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						count = c.getInt(0);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
		return count;
	}

	/**
	 * Counts inbox rows whose msgflag1 has bit 0x4 clear. Among the methods here, updateStarFlag
	 * alone sets that bit, through 0x804, while markAsRead sets bit 0x1.
	 */
	public synchronized int countUnread() {
		int count = 0;
		try {
			final String sql = "SELECT" + " count(*)" + " FROM msg1"
					+ " WHERE msgflag1&4=0";
			final Cursor c = inboxDb.getReadableDatabase().rawQuery(sql, null);
			if (null != c) {
				try {
					if (c.moveToFirst()) {
						count = c.getInt(0);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
		return count;
	}

	/**
	 * Selects inbox rows whose sender equals who.account and sets bit 0x1000 on each one. A null
	 * Member does nothing.
	 */
	public synchronized void setNoticeFlagsBySender(final Member who) {
		if (null != who) {
			try {
				final String selection = "sender=?";
				final String[] selectionArgs = new String[1];
				selectionArgs[0] = who.account;
				setNoticeFlags(inboxDb, selection, selectionArgs, null, null);
			} catch (final SQLException e) {
				Log.e(TAG, "SQLException:", e);
			}
		}
	}

	/**
	 * Walks every matching row and passes it to markAsNotice with folder id 1, which getDatabase
	 * maps to the inbox whatever helper was passed in, so each message gets its own flag update.
	 * Calling the synchronized markAsNotice from here is allowed because Java monitors are
	 * reentrant.
	 */
	private synchronized void setNoticeFlags(final MessageDbHelper helper,
			final String selection, final String[] selectionArgs,
			final String sortOrder, final String limit) {
		try {
			final Cursor c = helper.getReadableDatabase().query("msg1",
					MSG_COLUMNS, selection, selectionArgs, null, null,
					sortOrder, limit);
			if (null != c) {
				try {
					c.moveToFirst();
					if (Log.D()) {
						Log.d(TAG, "addNoticeFlag c.getCount = " + c.getCount());
					}
					int count = 0;
					while (!c.isAfterLast()) {
						final UMessage msg = getMessageFromCursor(c);
						if (null != msg) {
							count++;
							markAsNotice(1, msg, msg._id);
							c.moveToNext();
						}
					}
					if (Log.D()) {
						Log.d(TAG, "addNoticeFlag count = " + count);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
	}

	/**
	 * Mirror of setNoticeFlagsBySender: it clears bit 0x1000 on every inbox row sent from
	 * who.account.
	 */
	public synchronized void clearNoticeFlagsBySender(final Member who) {
		if (null != who) {
			try {
				final String selection = "sender=?";
				final String[] selectionArgs = new String[1];
				selectionArgs[0] = who.account;
				clearNoticeFlags(inboxDb, selection, selectionArgs, null, null);
			} catch (final SQLException e) {
				Log.e(TAG, "SQLException:", e);
			}
		}
	}

	/**
	 * Same walk as setNoticeFlags, except that each row goes to unmarkNotice, again with folder id
	 * 1.
	 */
	private synchronized void clearNoticeFlags(final MessageDbHelper helper,
			final String selection, final String[] selectionArgs,
			final String sortOrder, final String limit) {
		try {
			final Cursor c = helper.getReadableDatabase().query("msg1",
					MSG_COLUMNS, selection, selectionArgs, null, null,
					sortOrder, limit);
			if (null != c) {
				try {
					c.moveToFirst();
					if (Log.D()) {
						Log.d(TAG, "addNoticeFlag c.getCount = " + c.getCount());
					}
					int count = 0;
					while (!c.isAfterLast()) {
						final UMessage msg = getMessageFromCursor(c);
						if (null != msg) {
							count++;
							unmarkNotice(1, msg, msg._id);
							c.moveToNext();
						}
					}
					if (Log.D()) {
						Log.d(TAG, "addNoticeFlag count = " + count);
					}
				} finally {
					c.close();
				}
			}
		} catch (final SQLException e) {
			Log.e(TAG, "SQLException:", e);
		}
	}

	// Maps a folder id to the database holding its messages.
	private MessageDbHelper getDatabase(final int folderId) {
		MessageDbHelper helper;

		// Folder ids 1, 9, 10 and 11 share the inbox database, 2, 3, 4, 5, 7 and 8 share the
		// archive, and 6 is trash. Any other id gives null, and every caller answers that with
		// null and no write.
		switch (folderId) {
		case 1:
		case 9:
		case 10:
		case 11:
			helper = inboxDb;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			helper = archiveDb;
			break;
		case 6:
			helper = trashDb;
			break;
		default:
			helper = null;
			break;

		}

		return helper;

	}

	/**
	 * Uses msg when it is given and otherwise loads the row by uuid from the folder's database,
	 * then ORs bit 0x1 into msgFlag1 and writes only the flag columns with sync -1. When msg is
	 * given, the uuid argument is ignored and msg._id decides which row changes. The object is
	 * changed in place and returned; an unknown folder or a missing row gives null.
	 */
	public synchronized UMessage markAsRead(final int folderId,
			final UMessage msg, final String uuid) {
		UMessage ret = null;
		final MessageDbHelper helper = getDatabase(folderId);
		if (null != helper) {
			UMessage message;
			if (null == msg) {
				message = queryMessage(helper, uuid);
			} else {
				message = msg;
			}

			if (null != message) {
				message.msgFlag1 |= 1;
				updateFlags(helper, message, -1);
				ret = message;
			}
		}
		return ret;
	}

	/**
	 * Same lookup as markAsRead, but ORs in bit 0x1000; for example, flags 0x1 become 0x1001.
	 */
	public synchronized UMessage markAsNotice(final int folderId,
			final UMessage msg, final String uuid) {
		UMessage ret = null;
		final MessageDbHelper helper = getDatabase(folderId);
		if (null != helper) {
			UMessage message;
			if (null == msg) {
				message = queryMessage(helper, uuid);
			} else {
				message = msg;
			}

			if (null != message) {
				message.msgFlag1 |= 0x1000;
				updateFlags(helper, message, -1);
				ret = message;
			}
		}
		return ret;
	}

	/**
	 * Clears bit 0x1000 with AND NOT and leaves every other bit alone; for example, 0x1005 becomes
	 * 0x5.
	 */
	public synchronized UMessage unmarkNotice(final int folderId,
			final UMessage msg, final String uuid) {
		UMessage ret = null;
		final MessageDbHelper helper = getDatabase(folderId);
		if (null != helper) {
			UMessage message;
			if (null == msg) {
				message = queryMessage(helper, uuid);
			} else {
				message = msg;
			}

			if (null != message) {
				message.msgFlag1 &= ~0x1000;
				updateFlags(helper, message, -1);
				ret = message;
			}
		}
		return ret;
	}

	/**
	 * Chooses by MessageUtil.isFavorite: when it reports true, bit 0x800 is cleared; otherwise
	 * 0x804 is ORed in, which sets both 0x800 and 0x4, so flags 0x1 become 0x805. The whole
	 * message is then upserted into the archive, so starring from the inbox creates an archive
	 * copy. It is also saved to its own folder's database, and an existing inbox copy is
	 * overwritten when the folder lies elsewhere.
	 */
	public synchronized UMessage updateStarFlag(int folderId, UMessage msg, String uuid) {
        MessageDbHelper helper = this.getDatabase(folderId);
        UMessage msg2;

        if (null == msg && null != helper) {
            msg2 = this.queryMessage(helper, uuid);
        } else
        {
        	msg2 = msg;
        }
	
        // A supplied msg with an unknown folder also ends here with null, before anything is
        // written.
        if(null == msg2 || null == helper){
        	return null;
        }
        
        final boolean isFavorite = MessageUtil.isFavorite(msg2);
        if (isFavorite) {
            msg2.msgFlag1 &= ~0x800;
        } else {
            msg2.msgFlag1 |= 0x804;
        }
		
        saveMessage(this.archiveDb, msg2, -1);
        if (helper != this.archiveDb) {
            saveMessage(helper, msg2, -1);
        }

        if (helper != this.inboxDb) {
            final String arg = msg2._id;
            if (existsInDb(inboxDb, arg)) {
                updateMessage(this.inboxDb, msg2, -1);
            }
        }
        
        return msg2;
    }

	/**
	 * Sets or clears bit 0x2 of msgFlag1 according to startEvent, then spreads the full message
	 * the same way updateStarFlag does. It upserts into the archive, upserts into the folder's
	 * database when that is a different one, and overwrites an existing inbox copy. Unlike the
	 * mark methods, it needs a non-null msg and never loads one by uuid.
	 */
	public synchronized UMessage setOptionFlag(int folderId, UMessage msg, boolean startEvent){
        
		if (null == msg){
			return null;
		}
		
		MessageDbHelper helper = this.getDatabase(folderId);
		
		 if (null == helper){
			 return null;
		 }
		 
	        if (startEvent) {
	        	msg.msgFlag1 |= 2;
	        } else {
	        	msg.msgFlag1 &= ~2;
	        }
		
	        saveMessage(this.archiveDb, msg, -1);
	        if (helper != this.archiveDb) {
	            saveMessage(helper, msg, -1);
	        }

	        if (helper != this.inboxDb) {
	            final String arg = msg._id;
	            if (existsInDb(inboxDb, arg)) {
	                updateMessage(this.inboxDb, msg, -1);
	            }
	        }
        
        return msg;
    }

	/**
	 * Looks in the inbox first and falls back to the archive, and trash is never searched. The
	 * result always comes from queryMessage, so it is a fresh object rather than the cached
	 * instance.
	 */
	public UMessage findMessageById(String uuid){
		UMessage msg = queryMessage(inboxDb, uuid);
		if (null != msg){
			return msg;
		} else {
			return queryMessage(archiveDb, uuid);
		}
	}
	
	/**
	 * Writes only modified, sync, the forward and comment counts, and orgmsg when present, leaving
	 * countscore and totalscore as they are, then refreshes the cache.
	 */
	private void updateCounts(final MessageDbHelper helper, final UMessage msg,
			final int sync) {
		if (null == msg || null == msg._id) {
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("modified", msg.modified);
		values.put("sync", sync);

		values.put("countforward", msg.countForward);
		values.put("countcomment", msg.countComment);
		if (null != msg.orgMsg) {
			values.put("orgmsg", msg.convertOrgMsgStr());
		}

		final String where = "uuid=?";
		final String[] whereArgs = new String[1];
		whereArgs[0] = msg._id;
		helper.getWritableDatabase().update("msg1", values, where,
				whereArgs);
		
		MessageUtil.updateCachedMessage(msg);
	}

	/**
	 * Same lookup rules as markAsRead: msg wins over uuid, and an unknown folder or a missing row
	 * gives null.
	 */
	public synchronized UMessage updateCountsById(final int folderId,
			final UMessage msg, final String uuid) {
		UMessage ret = null;
		final MessageDbHelper helper = getDatabase(folderId);
		if (null != helper) {
			UMessage message;
			if (null == msg) {
				message = queryMessage(helper, uuid);
			} else {
				message = msg;
			}

			if (null != message) {
				updateCounts(helper, message, -1);
				ret = message;
			}
		}
		return ret;
	}

	/**
	 * Finds inbox messages of msgtype 5 sent between two accounts in either direction, ordered
	 * oldest first by messagetime. For from A and to B, the bound arguments are 5, A, B, B, A, so
	 * both A-to-B and B-to-A rows match.
	 */
	public synchronized ArrayList<UMessage> queryPrivateMessages(final String from,
			final String to){
		if (Log.D()) {
			Log.d(TAG, "queryPrivateMessages sender, to=" + from + "," + to);
		}
		
        final String sql = "msgtype= ? and ((sender= ? and receiver= ?) or (sender= ? and receiver= ?))";
       
        final String[] args = new String[5];

        args[0] = String.valueOf(5);
        
        args[1] = from;
        args[2] = to;
        
        args[3] = to;
        args[4] = from;
        
        return queryList(inboxDb, sql, args, "messagetime", null);
	}
}
