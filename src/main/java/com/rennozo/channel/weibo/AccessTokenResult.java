/*
 * Jackson-bound token response. Unknown JSON fields are ignored, and null fields are left out when
 * writing.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class AccessTokenResult {

	public String access_token;
	public int expires_in;
	
}
