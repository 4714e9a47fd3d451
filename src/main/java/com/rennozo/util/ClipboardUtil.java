package com.rennozo.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板
 */
public final class ClipboardUtil {

	private ClipboardUtil() {
	}

	/**
	 * Puts plain text on the clipboard; false when there is no clipboard service.
	 */
	public static boolean copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) {
			return false;
		}
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		return true;
	}

}
