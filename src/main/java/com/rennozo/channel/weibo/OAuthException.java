/*
 * Checked exception for a failed OAuth authentication, optionally wrapping a cause and carrying a
 * status code.
 */
package com.rennozo.channel.weibo;

/**
 * An exception class that will be thrown when OAuth authentication is failed.<br>
 */
public class OAuthException extends Exception {

	private static final long serialVersionUID = 4147307211536668696L;
	/**
	 * Stays -1 unless one of the two statusCode-taking constructors sets it.
	 */
	private int statusCode = -1;

	public OAuthException(Exception cause) {
		super(cause);
	}

	public OAuthException(String message) {
		super(message);
	}
	public OAuthException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public OAuthException(String message, Exception cause) {
		super(message, cause);
	}
    public OAuthException(String message, Exception cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }

	public int getStatusCode() {
		return statusCode;
	}
}
