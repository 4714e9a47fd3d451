/*
 * Defines the members content URI that member change notifications are posted under, with a member
 * id appended.
 */
package com.rennozo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MembersContract implements BaseColumns{
	
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.rennozo.MetaData/members");
    
}
