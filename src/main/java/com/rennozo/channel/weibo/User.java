package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * User as read from JSON. gender is "m", "f" or "n".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class User {

	public long id;
	public String screen_name;
	public String name;
	public String description;
	public String location;
	public String url;
	public String profile_image_url;
	public String time_zone;
	public String gender;
	public int utc_offset;
	public int followers_count;
	public int friends_count;
	public int statuses_count;
	public int favourites_count;
	public boolean verified;

	/**
	 * "m" gives 1 (male), "f" gives 2 (female), anything else 0.
	 */
	public int convertGender() {
		if ("m".equals(gender)) {
			return 1;
		}
		if ("f".equals(gender)) {
			return 2;
		}
		return 0;
	}
}
