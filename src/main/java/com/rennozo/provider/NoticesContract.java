/*
 * Defines the notices content URI that notice change notifications are posted under, with the
 * notice id appended.
 */
package com.rennozo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class NoticesContract implements BaseColumns{
	
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.rennozo.MetaData/notices");
}
