package com.rennozo.channel.weibo;

/**
 * Thrown when an API call fails. The message reads "error_code:error" for an error the server
 * reports, and the status code is that error code; a call that never reached the server keeps
 * status code -1.
 */
public class WeiboException extends Exception {

	private static final long serialVersionUID = -2623309261327598087L;
	private int statusCode = -1;

	public WeiboException(String msg) {
		super(msg);
	}

	public WeiboException(Exception cause) {
		super(cause);
	}

	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}

	public WeiboException(String msg, Exception cause) {
		super(msg, cause);
	}

	public WeiboException(String msg, Exception cause, int statusCode) {
		super(msg, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return this.statusCode;
	}
}
