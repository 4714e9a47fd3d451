/*
 * Handles the result of the Weibo authorization dialog for the Login screen. On success it fetches
 * the user's own profile, refuses a user other than the stored current user, then updates or
 * creates the channel and member. It tries to follow via Login.createFriendship, makes the channel
 * current, clears "log_out_manual" and launches Messages. The error and cancel callbacks only show
 * a toast. If login.weiboClient is null, onComplete does nothing after logging.
 */
package com.rennozo;

import android.os.Bundle;
import android.widget.Toast;

import com.rennozo.business.CurrentUserUtil;
import com.rennozo.channel.weibo.DialogError;
import com.rennozo.channel.weibo.WeiboDialogListener;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.util.Log;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

class WeiboAuthListener implements WeiboDialogListener {
	final Login login;
	
	WeiboAuthListener(Login login) {
		this.login = login;
	}
	
	public void onComplete(Bundle values) {
		Log.d(this.login.logTag, "success");

		String accessToken = values.getString("access_token");
		long expireTime = System.currentTimeMillis()
				+ Long.valueOf(values.getString("expires_in")) * 900;
		if (this.login.weiboClient != null) {
			
			// The profile supplies the channelId and user_id that are used for every lookup and
			// save below.
			Profile credential = WeiboMessages.fetchSelfProfile(this.login.weiboClient);

			Channel currentChannel = CurrentUserUtil.getCurrentUser(this.login);
			// Only an existing current user can block login, and OK on the dialog opens the app
			// settings. With no current user the login goes on.
			if (currentChannel != null && !currentChannel._id.equals(credential.channelId)) {
				CommonUtils.createCustomDialog(
						this.login,
						"提示",
						"当前登录帐号与系统保存主帐号不一致，请先清空数据再登录。",
						new AuthMismatchCallback(this)).show();
				return;
			}
			
			// 通过数据库查询，判断是否第一次成功登录
			Channel channel = ChannelManager.getChannelById(this.login, credential.channelId);
			// A known channel only gets its account, token and expiry refreshed and saved; no
			// member is added.
			if (channel != null) { // 用户已经登录过,更新用户登录时的授权码,...
				channel.account = credential.user_id;
				channel.accessToken = accessToken;
				channel.expireTime = expireTime;
				ChannelManager.saveChannel(this.login, channel);
			} else {
				channel = new Channel(101,
						credential,
						credential.user_id, accessToken, expireTime);

				// Built after the channel so it can use the channel's id. memberId is set before
				// addChannel so the saved channel already refers to it.
				Member user = new Member(1, channel._id, credential.user_id);
				channel.memberId = user._id;
				// 添加新登录用户
				int errorCode = ChannelManager.addChannel(this.login, channel);
				// A non-zero code stops the login before the member cache, the current user or
				// Messages are touched.
				if (errorCode != 0) {
					Toast.makeText(login, errorCode, Toast.LENGTH_SHORT).show();
					return;
				}

				MemberCache.updateMemberFromChannel(user, channel);
				MemberCache.addMember(this.login, user);
			}
			// A failed follow is only logged and does not stop the login.
			try {
				Login.createFriendship(this.login, channel);
			} catch (Exception ex) {
				Log.e(this.login.logTag, ex.toString(), ex);
			}
			// Set only after the channel has been saved or added, so the current user always
			// points to a stored channel.
			CurrentUserUtil.setCurrentUser(this.login, channel);

			CommonUtils.putConfigBoolean(this.login, "log_out_manual", false);
			this.login.launchMessages();
		}
	}

	public void onError(DialogError e) {
		Toast.makeText(this.login.getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG)
				.show();
	}

	public void onCancel() {
		Toast.makeText(this.login.getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG)
				.show();
	}

	public void onWeiboException(WeiboException e) {
		Toast.makeText(this.login.getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
				.show();
	}
}
