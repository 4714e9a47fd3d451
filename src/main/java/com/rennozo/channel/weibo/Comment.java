/*
 * Jackson-bound comment record that nests its author, the commented status and an optional
 * replied-to comment. Unknown JSON properties are skipped.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class Comment {

	public String created_at;
	public long id;
	public String text;
	public String source;
	public User  user;
	public Status status;
	public Comment reply_comment;
	
}
