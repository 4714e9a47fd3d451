package com.rennozo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ChannelsContract implements BaseColumns{
	
    /**
     * Content URI for channel data under the com.rennozo.MetaData authority.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.rennozo.MetaData/channels");
    

}
