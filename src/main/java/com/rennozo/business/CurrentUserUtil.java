/*
 * Stores the current user's channel id and name in config, and resolves the stored id back to a
 * Channel through ChannelManager.
 */
package com.rennozo.business;

import android.content.Context;

import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

public class CurrentUserUtil
{
	private static final String logTag = "RennoZo." + CurrentUserUtil.class.getSimpleName();
	
	public static Channel getCurrentUser(Context context)
	{
		if(Log.D()) Log.d(logTag, "getCurrentUser");
		String id = CommonUtils.getConfigString(context, "CurrentUser", null);
		Channel channel = ChannelManager.getChannelById(context, id);
		return channel;
	}
	
	public static void setCurrentUser(Context context, Channel channel)
	{
		if(Log.D()) Log.d(logTag, "setCurrentUser channel=" + channel);
		// A null channel or id is ignored and the previous user stays; channel.profile must be
		// non-null here.
		if(channel != null && channel._id != null)
		{
			CommonUtils.putConfigString(context, "CurrentUser", channel._id);
			CommonUtils.putConfigString(context, "CurrentUserName", channel.profile.name);
		}
	}
}
