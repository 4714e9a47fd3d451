/*
 * Describes a queued task for a channel: its type code, content, retry count, creation time, state
 * and pause value. The string constants are key names, and the integer constants are task type
 * codes from 1 to 18, with 1 and 2 equal to those in TaskInfo.
 */
package com.rennozo.data;

public class TaskItem
{

	public final static String TYPE = "type";

	public final static String SID = "sid";

	public final static String CID = "cid";

	public final static String CONTENT = "content";

	public final static String URL = "url";

	public final static String PATH = "path";

	public final static String FILEPAHT = "filepath";

	public final static String USERID = "userid";

	/**
	 * Codes for taskType, with each value from 1 to 18 used once.
	 */
	public final static int SET_FAVORITE = 1;

	public final static int UNSET_FAVORITE = 2;

	public final static int UPDATE_STATUS = 3;

	public final static int UPLOAD_STATUS = 4;

	public final static int DESTROY_STATUS = 5;

	public final static int REPOST_STATUS = 6;

	public final static int COMMENT_STATUS = 7;

	public final static int DESTROY_COMMENT = 8;

	public final static int REPLY_COMMENT = 9;

	public final static int DOWNLOAD_IMAGE = 10;

	public final static int CREATE_DIRECTMESSAGE = 11;

	public final static int DESTROY_DIRECTMESSAGE = 12;

	public final static int CREATE_FRIENDSHIP = 13;

	public final static int DESTROY_FRIENDSHIP = 14;

	public final static int CREATE_FAVORITE = 15;

	public final static int DESTROY_FAVORITE = 16;

	public final static int DESTROY_DIRECTMESSAGE_BATCH = 17;

	public final static int DOWNLOAD_HTML = 18;

	public String id;

	public String channelId;

	public String content;

	public int retryCount;

	public long created;

	public int taskType;

	public int state;

	public int pause;
}
