/*
 * Jackson-bound pair of Relation values, one for source and one for target. Unknown JSON fields
 * are ignored.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Friendships {

	public Relation source;
	public Relation target;
	
}
