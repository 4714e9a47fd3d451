/*
 * Jackson-bound page of numeric ids with previous and next cursors. Unknown JSON properties are
 * ignored.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class IDs {

	public long[] ids;
	public int previous_cursor;
	public int next_cursor;
	
}
