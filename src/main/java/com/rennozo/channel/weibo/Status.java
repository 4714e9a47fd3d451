/*
 * Plain data holder that Jackson fills from one status object of the API's JSON. Unknown keys are
 * skipped, and null fields are left out when it is written back; it holds no logic.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Status as read from JSON; retweeted_status nests another Status of the same shape.
 * created_at reads like "Tue Nov 16 22:17:03 +0800 2010".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Status {

	public String created_at;
	public long id;
	public String text;
	public String source;
	public boolean favorited;
	public boolean truncated;
	public String in_reply_to_status_id;
	public String in_reply_to_user_id;
	public String in_reply_to_screen_name;
	public String thumbnail_pic;
	public String bmiddle_pic;
	public String original_pic;
	/**
	 * These are primitive, so a status without coordinates reads as 0.0 and is still written out,
	 * because NON_NULL skips only null references.
	 */
	public double latitude;
	public double longitude;
	public int comments_count;
	public int reposts_count;
	public User user;
	public Status retweeted_status;
	public JsonNode annotations;
	public JsonNode urls_mapper;

}
