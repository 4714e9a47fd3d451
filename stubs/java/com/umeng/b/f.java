/*
 * Stand-in for the update SDK's update info (the obfuscated com.umeng.b.f). Not the vendor's
 * code: a plain holder for what an update check found.
 */
package com.umeng.b;

public class f {

	public String version;

	public String updateLog;

	public String path;

}
