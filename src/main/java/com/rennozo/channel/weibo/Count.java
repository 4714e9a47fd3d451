/*
 * Jackson-bound set of counters for one id: followers, mentions, comments, reposts and dm. Unknown
 * JSON properties are ignored.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Count {
		
	public long id;
	public long followers;
	public long mentions;
	public long comments;
	public long reposts;
	public long dm;
	
}
