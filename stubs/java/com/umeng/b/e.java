/*
 * Stand-in for the update SDK's result listener (the obfuscated com.umeng.b.e that
 * BaseActivityUpdateListener implements). Not the vendor's code: a plain replacement so that the
 * app's update check runs without the vendor's update service.
 */
package com.umeng.b;

public interface e {

	/**
	 * @param statusCode 0 an update is available, 1 up to date, 2 not on wifi, 3 timed out
	 */
	void a(int statusCode, f updateInfo);

}
