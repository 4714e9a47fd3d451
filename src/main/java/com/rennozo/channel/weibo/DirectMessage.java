/*
 * Jackson-bound direct message that gives sender and recipient both as ids and screen names and as
 * nested User objects. Unknown properties are ignored.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class DirectMessage {

	public String created_at;
	public long id;
	public String text;
	public long sender_id;
	public long recipient_id;
	public String sender_screen_name;
	public String recipient_screen_name;
	public User sender;
	public User recipient;
	
}
