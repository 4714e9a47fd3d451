package com.rennozo.channel.weibo;

import java.io.Serializable;

/**
 * A token with its secret, read from a "name=value&..." string as a token endpoint answers
 * (oauth_token, oauth_token_secret and any further parameters).
 */
public class OAuthToken implements Serializable {

	private static final long serialVersionUID = 3891133932519746686L;
	private String token;
	private String tokenSecret;
	private String[] responseStr = null;

	OAuthToken(String string) {
		responseStr = string.split("&");
		tokenSecret = getParameter("oauth_token_secret");
		token = getParameter("oauth_token");
	}

	public OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Returns the value of the named parameter, or null when the string has none.
	 */
	public String getParameter(String parameter) {
		String value = null;
		if (responseStr != null) {
			for (String str : responseStr) {
				if (str.startsWith(parameter + '=')) {
					value = str.split("=", 2)[1].trim();
					break;
				}
			}
		}
		return value;
	}
}
