/*
 * Jackson-bound page of users with previous and next cursors, matching the JSON shape shown in the
 * comment below. Unknown fields are ignored.
 */
package com.rennozo.channel.weibo;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

//{"users":[],"previous_cursor":0,"next_cursor":0}
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class FollowingsList {

	public ArrayList<User> users;
	public int previous_cursor;
	public int next_cursor;
	
}
