/*
 * Wraps android.util.Log with level checks that callers use as guards before they build a message,
 * as in if (Log.D()) Log.d(...). The write methods ignore the level themselves, so the level only
 * takes effect where a check comes before the call. Each message passes through String.valueOf, so
 * a null message is written as "null".
 */
package com.rennozo.util;

/**
 * 日志: android.util.Log behind level checks, so that callers can skip building messages.
 */
public final class Log {

	/** Lowest level that is written; android.util.Log's constants. */
	public static int level = android.util.Log.DEBUG;

	private Log() {
	}

	public static boolean V() {
		return level <= android.util.Log.VERBOSE;
	}

	/**
	 * With level at its DEBUG default, D(), W() and E() are true and V() is false, since VERBOSE
	 * sorts below DEBUG.
	 */
	public static boolean D() {
		return level <= android.util.Log.DEBUG;
	}

	public static boolean W() {
		return level <= android.util.Log.WARN;
	}

	public static boolean E() {
		return level <= android.util.Log.ERROR;
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}

}
