/*
 * Mutable paging parameters; each field starts at -1 until a caller assigns it.
 */
package com.rennozo.channel.weibo;

/**
 * Paging information beans.
 */
public class Paging {
	public int page = -1;
	public int count = -1;
	public long sinceId = -1l;
	public long maxId = -1l;
}
