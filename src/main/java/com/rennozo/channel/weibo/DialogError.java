/*
 * Throwable carrying a message, a numeric error code and the failing URL. Both accessors are
 * package-private, so only this package reads them.
 */
package com.rennozo.channel.weibo;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L; 

    private int mErrorCode;

    private String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    int getErrorCode() {
        return mErrorCode;
    }

    String getFailingUrl() {
        return mFailingUrl;
    }
}
