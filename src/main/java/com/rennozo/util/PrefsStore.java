package com.rennozo.util;

import android.content.Context;

import com.umeng.b.b;

/**
 * 在线参数与更新: the folders the app keeps its files in, and the remote values and update
 * check of the update SDK.
 */
public final class PrefsStore {

	private PrefsStore() {
	}

	/**
	 * Makes sure the folders for databases, downloads and uploads exist.
	 */
	public static void prepareStoreDir(Context context) {
		CommonUtils.getDatabaseDir();
		CommonUtils.getDownloadDir();
		CommonUtils.getUploadDir();
	}

	/**
	 * Makes sure the cache folders for images, pages, emotions and GIF frames exist.
	 */
	public static void prepareCacheDir(Context context) {
		CommonUtils.getImageDir();
		CommonUtils.getHtmlDir();
		CommonUtils.getEmotionDir();
		CommonUtils.getGifTempDir();
	}

	/**
	 * A remote value such as "str_welcome", "min_ver" or "b_main"; null when none is known.
	 */
	public static String getString(Context context, String key) {
		return b.getConfigParams(context, key);
	}

	/**
	 * Starts an update check; the result reaches BaseActivityUpdateListener.
	 */
	public static void checkUpdate(Context context) {
		b.update(context);
	}

	/**
	 * true limits update checks to wifi; false lets a check run on any network.
	 */
	public static void setUpdateFlag(boolean onlyWifi) {
		b.setUpdateOnlyWifi(onlyWifi);
	}

}
