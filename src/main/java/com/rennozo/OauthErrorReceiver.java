/*
 * Handles an authorization failure broadcast for the Messages screen. It records that the user is
 * logged out, and if the failing channel is the current user it opens Login, sets result 99 and
 * finishes Messages.
 */
package com.rennozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennozo.business.CurrentUserUtil;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.Log;
import com.rennozo.util.CommonUtils;

class OauthErrorReceiver extends BroadcastReceiver {
	final Messages messages;
	
	OauthErrorReceiver(Messages messages) {
		this.messages = messages;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.D()) { Log.d(this.messages.logTag, "oauthError.onReceive"); }

		// Set before the channel check, so it is stored even when the failing channel is not the
		// current user. WeiboAuthListener clears it after a successful login.
		CommonUtils.putConfigBoolean(this.messages, "log_out_manual", true);
		
		String channelId = intent.getStringExtra("channelId");
		Channel channel = ChannelManager.getChannelById(context, channelId);
		
		Channel currentChannel = CurrentUserUtil.getCurrentUser(context);
		// Both channels must exist and their ids must match; in any other case the screen stays
		// open.
		if (channel != null && currentChannel != null && channel._id.equals(currentChannel._id)) {
			// The current account's authorization failed: go back to login
			Intent i = new Intent(this.messages, Login.class);
			this.messages.startActivity(i);
			this.messages.setResult(99);
			this.messages.finish();
		}
	}
	
}
