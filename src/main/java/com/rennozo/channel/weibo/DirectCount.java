/*
 * Plain holder for a count, modification time, channel id and content.
 */
package com.rennozo.channel.weibo;

public class DirectCount {

	public String uuid;
	public int count;
	public long modified;
	public String channelId;
	public String content;
	
}
