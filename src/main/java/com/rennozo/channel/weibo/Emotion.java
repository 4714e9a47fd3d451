/*
 * Jackson-bound emotion entry: a phrase and image url with hot and common flags, type, category
 * and sort order. Unknown JSON fields are ignored.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Emotion {

	public String phrase;
	public boolean is_hot;
	public boolean is_common;
	public String url;
	public String type;
	public String category;
	public int order_number;
	
	
}
