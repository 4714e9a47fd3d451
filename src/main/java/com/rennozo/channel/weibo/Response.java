package com.rennozo.channel.weibo;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One answer of the API server: its HTTP status code and its body.
 */
public class Response {

	private static final ObjectMapper mapper = new ObjectMapper();

	private final int statusCode;
	private final String responseAsString;

	Response(int statusCode, String body) {
		this.statusCode = statusCode;
		this.responseAsString = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return responseAsString;
	}

	/**
	 * The body read as JSON, or null when it is empty or is not JSON.
	 */
	public JsonNode asJsonNode() {
		if (responseAsString == null || responseAsString.length() == 0) {
			return null;
		}
		try {
			return mapper.readTree(responseAsString);
		} catch (IOException e) {
			return null;
		}
	}

	<T> T asObject(Class<T> type) throws WeiboException {
		try {
			return mapper.readValue(responseAsString, type);
		} catch (IOException e) {
			throw new WeiboException(e.getMessage() + ":" + responseAsString, e, statusCode);
		}
	}
}
