/*
 * Describes a task on a channel with its content, retry count, creation time and a task type.
 * SET_FAVORITE and UNSET_FAVORITE are the declared type codes.
 */
package com.rennozo.data;

public class TaskInfo
{
	public static final int SET_FAVORITE = 1;

	public static final int UNSET_FAVORITE = 2;

	public String id;

	public String channelId;

	public String content;

	public int retryCount;

	public long created;

	public int taskType;
}
