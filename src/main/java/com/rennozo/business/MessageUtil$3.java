package com.rennozo.business;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import com.rennozo.MessagesOnline;
import com.rennozo.data.Channel;
import com.rennozo.util.Log;

/**
 * Span whose click opens the message list for a trend, on the channel captured when the span was
 * built.
 */
final class MessageUtil$3 extends URLSpan
{
	final String trendName;
	final Context context;
	final String targetId;
	final Channel channel;
	
	MessageUtil$3(String href, String trendName, Context context, String targetId, Channel channel)
	{
		super(href);
		this.trendName = trendName;
		this.context = context;
		this.targetId = targetId;
		this.channel = channel;
	}
	 
	@Override
	public void onClick(View v)
	{
		if(Log.D()) Log.d(MessageUtil.logTag, "launchTrendMessages");
		// Every '#' is removed, e.g. "#abc#" becomes "abc". The raw name still goes out as
		// extra_trend_name. The channel must be non-null, because its _id is read below.
		String name = trendName.replace("#", "");
		Intent intent = new Intent(context, MessagesOnline.class);
		intent.putExtra("extra_notice_type", 104);
		intent.putExtra("extra_target_id", targetId);
		intent.putExtra("extra_name", name);
		intent.putExtra("extra_trend_name", trendName);
		intent.putExtra("ExtraChannelId", channel._id);
		intent.putExtra("extra_type", 3);
		context.startActivity(intent);
	}
	
}
