/*
 * Stand-in for the update SDK's entry point (the obfuscated com.umeng.b.b). Not the vendor's
 * code: the vendor's update and online-configuration service can't be had here, so this plain
 * replacement holds the "published" online parameters in memory (none unless a caller puts one
 * with setConfigParams). An update check compares the app's versionCode with the published
 * "version_code": newer answers 0 with what was published ("version", "update_log", "path"),
 * otherwise 1 (up to date); a check limited to wifi answers 2 off wifi. The answer comes on the
 * UI thread after the caller's turn, so a setting made right after update() still applies.
 */
package com.umeng.b;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class b {

	private static final Map<String, String> params = new HashMap<String, String>();

	private static e listener;

	private static boolean updateOnlyWifi = true;

	public static void setUpdateListener(e updateListener) {
		listener = updateListener;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	/** Checks for an update and reports the result to the listener. */
	public static void update(final Context context) {
		// answers on the UI thread after the caller's turn, as the SDK's background check does
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				check(context);
			}
		});
	}

	private static void check(Context context) {
		int status = 1;
		f updateInfo = null;
		if (updateOnlyWifi) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
				status = 2;
			}
		}
		if (status == 1 && publishedVersionCode() > installedVersionCode(context)) {
			status = 0;
			updateInfo = new f();
			updateInfo.version = getConfigParams(context, "version");
			updateInfo.updateLog = getConfigParams(context, "update_log");
			updateInfo.path = getConfigParams(context, "path");
		}
		if (listener != null) {
			listener.a(status, updateInfo);
		}
	}

	private static int publishedVersionCode() {
		try {
			return Integer.parseInt(getConfigParams(null, "version_code"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int installedVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Shows the update dialog for what a check found. */
	public static void a(Context context, f updateInfo) {
		if (updateInfo == null) {
			return;
		}
		new AlertDialog.Builder(context).setTitle(updateInfo.version)
				.setMessage(updateInfo.updateLog)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** An online parameter, or null where none is set. */
	public static String getConfigParams(Context context, String key) {
		synchronized (params) {
			return params.get(key);
		}
	}

	public static void setConfigParams(String key, String value) {
		synchronized (params) {
			params.put(key, value);
		}
	}

}
