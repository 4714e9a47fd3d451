/*
 * Jackson-bound error body holding the message, the request it refers to and a numeric error code.
 */
package com.rennozo.channel.weibo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ErrorResult {

	public String error;
	public String request;
	public int error_code;
	
}
