package com.rennozo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AtGroupsContract implements BaseColumns{
	
    /**
     * Content URI for at-group data under the com.rennozo.MetaData authority.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.rennozo.MetaData/atgroups");
    

}
