/*
 * Holds the content URI that group change notifications are posted under, with a group id
 * appended.
 */
package com.rennozo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GroupsContract implements BaseColumns{
	
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.rennozo.MetaData/groups");
    
}
