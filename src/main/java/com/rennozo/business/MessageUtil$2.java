package com.rennozo.business;

import android.content.Context;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.View;

import com.rennozo.app.UserDetail;
import com.rennozo.util.Log;

/**
 * Span whose click opens the user-detail screen for one user, passing along the channel and
 * profile captured when the span was built.
 */
final class MessageUtil$2 extends URLSpan
{
	final Context context;
	final String userId;
	final String channelId;
	final String profile;
	
	MessageUtil$2(String href, Context context, String userId, String channelId, String profile)
	{
		super(href);
		this.context = context;
		this.userId = userId;
		this.channelId = channelId;
		this.profile = profile;
	}
	 
	@Override
	public void onClick(View v)
	{
		if(Log.D()) Log.d(MessageUtil.logTag, "usermessage");
		Intent msgDetail = new Intent(context, UserDetail.class);
		// The first character of the matched text is dropped. An empty userId throws here.
		msgDetail.putExtra("ExtraUserId", userId.substring(1));
		msgDetail.putExtra("ExtraChannelId", channelId);
		msgDetail.putExtra("ExtraMsgUserProfile", profile);
		context.startActivity(msgDetail);
	}
}
