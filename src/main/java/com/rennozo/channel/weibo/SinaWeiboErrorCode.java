package com.rennozo.channel.weibo;

import android.content.Context;

import com.rennozo.R;

import java.util.HashMap;

/**
 * Text to show for an API error code, read once from the "weibo_error_codes" array ("code:text"
 * items).
 */
public class SinaWeiboErrorCode {

	private static SinaWeiboErrorCode instance = null;

	private final HashMap<String, String> details = new HashMap<String, String>();
	private final String unknownFormat;

	private SinaWeiboErrorCode(Context context) {
		String[] items = context.getResources().getStringArray(R.array.weibo_error_codes);
		for (String item : items) {
			int sep = item.indexOf(':');
			details.put(item.substring(0, sep), item.substring(sep + 1));
		}
		unknownFormat = context.getString(R.string.weibo_error_unknown);
	}

	public static synchronized SinaWeiboErrorCode getInstance(Context context) {
		if (instance == null) {
			instance = new SinaWeiboErrorCode(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The text for the code, or "Error code" for a code the table does not know.
	 */
	public String getDetailError(String errorCode) {
		String detail = details.get(errorCode);
		if (detail == null) {
			detail = String.format(unknownFormat, errorCode);
		}
		return detail;
	}
}
