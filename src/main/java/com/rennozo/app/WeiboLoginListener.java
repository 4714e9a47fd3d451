/*
 * Handles the outcome of the Weibo sign-in dialog. On success it fetches the signed-in user's
 * profile through the activity's client. It then either creates a channel with its member or
 * updates the stored channel's token and expiry, and redraws the list. Errors, cancels and
 * exceptions each show a long toast built on the application context.
 */
package com.rennozo.app;

import android.os.Bundle;
import android.widget.Toast;

import com.rennozo.channel.weibo.DialogError;
import com.rennozo.channel.weibo.WeiboDialogListener;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.util.Log;
import com.rennozo.util.WeiboMessages;

class WeiboLoginListener implements WeiboDialogListener {
	final Channels channels;
	WeiboLoginListener(Channels activity) {
		channels = activity;
	}
	@Override
	public void onComplete(Bundle values) {
		Log.d(channels.logTag, "success");
		String access_token = values.getString("access_token");
		final long expires_in = System.currentTimeMillis()
				+ (Long.valueOf(values.getString("expires_in")) * 900);
		// Without a client, nothing is fetched or saved and the list is not redrawn.
		if (channels.weiboClient != null) {
			Profile profile = WeiboMessages.fetchSelfProfile(channels.weiboClient);
			Channel channel = ChannelManager.getChannelById(channels, profile.channelId);
			if (channel == null) {
				channel = new Channel(101, profile, profile.user_id, access_token, expires_in);
				Member member = new Member(1, channel._id, profile.user_id);
				channel.memberId = member._id;
				int error = ChannelManager.addChannel(channels, channel);
				// On failure, the toast uses the error as a string resource id and returns before
				// the list is redrawn.
				if (error != 0) {
					Toast.makeText(channels, error, Toast.LENGTH_SHORT).show();
					return;
				} else {
					MemberCache.updateMemberFromChannel(member, channel);
					MemberCache.addMember(channels, member);
				}
			} else {
				// An existing channel keeps its id and member; only the account, token and expiry
				// are replaced before it is saved again.
				channel.account = profile.user_id;
				channel.accessToken = access_token;
				channel.expireTime = expires_in;
				ChannelManager.saveChannel(channels, channel);
				Toast.makeText(channels, "\u6b64\u5e10\u53f7\u5df2\u7ecf\u5b58\u5728", Toast.LENGTH_SHORT).show();
			}
			channels.channelAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError(DialogError e) {
		Toast.makeText(channels.getApplicationContext(),
				"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCancel() {
		Toast.makeText(channels.getApplicationContext(), "Auth cancel",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Toast.makeText(channels.getApplicationContext(),
				"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
				.show();
	}
}
