/*
 * Adds an account as a new channel. The background step signs in with the stored id and the
 * decrypted token, then fetches the account's own profile. The UI step receives one of three
 * results (null, a WeiboException or a Profile) and branches on its type to show a toast or to
 * save a channel plus its member. The owning ChannelsAdd supplies the progress dialog, and
 * finishWithResult(99) is called only after both saves succeed.
 */
package com.rennozo.app;

import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.channel.weibo.SinaWeiboErrorCode;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.Profile;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.MemberCache;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

class AddChannelTask extends BackgroundTask<Void, Integer, Object> {
	final ChannelsAdd addActivity;
	final String userId;
	final String accessToken;
	AddChannelTask(ChannelsAdd activity, String user, String token) {
		addActivity = activity;
		userId = user;
		accessToken = token;
	}
	/**
	 * Signs in with the account and password, then loads the account's own profile. A refused
	 * sign-in gives the WeiboException; no connection, or no profile, gives null.
	 */
	@Override
	protected Object doInBackground(Void... arg) {
		Weibo weibo = new Weibo();
		try {
			weibo.getAccessToken(userId, CommonUtils.decryptAes(userId, accessToken));
		} catch (WeiboException e) {
			// A status code of -1 is folded into null, so the UI shows the network message instead
			// of a server error.
			return e.getStatusCode() == -1 ? null : e;
		}
		return WeiboMessages.fetchSelfProfile(weibo);
	}
	@Override
	protected void onPostExecute(Object result) {
		addActivity.progressDlg.dismissOpendDialog();
		if (result == null) {
			Toast.makeText(addActivity, R.string.network_exception, Toast.LENGTH_SHORT).show();
		} else if (result instanceof WeiboException) {
			// The error code is the part of the message before ':' (or its URL-encoded form)
			String errorCode = ((WeiboException) result).getMessage();
			// Because the test is > 0, a separator at position 0 yields no code. For example,
			// "21327:token expired" gives "21327", while a message with neither separator falls
			// back to the status code.
			if (errorCode.indexOf(':') > 0) {
				errorCode = errorCode.substring(0, errorCode.indexOf(':'));
			} else if (errorCode.indexOf("%3A") > 0) {
				errorCode = errorCode.substring(0, errorCode.indexOf("%3A"));
			} else {
				errorCode = null;
			}
			if (errorCode == null || errorCode.length() == 0)
				errorCode = String.valueOf(((WeiboException) result).getStatusCode());
			errorCode = SinaWeiboErrorCode.getInstance(addActivity).getDetailError(errorCode);
			Toast.makeText(addActivity, errorCode, Toast.LENGTH_SHORT).show();
		} else {
			Channel channel = new Channel(101, (Profile) result, userId, accessToken);
			Member member = new Member(1, channel._id, userId);
			channel.memberId = member._id;
			// The channel is saved before the member. If this save fails, the member is never
			// added, but a later member failure leaves the saved channel in place. A nonzero error
			// is passed to Toast as a string resource id.
			int error = ChannelManager.addChannel(addActivity, channel);
			if (error != 0) {
				Toast.makeText(addActivity, error, Toast.LENGTH_SHORT).show();
				return;
			} else {
				MemberCache.updateMemberFromChannel(member, channel);
				error = MemberCache.addMember(addActivity, member);
				if (error != 0) {
					Toast.makeText(addActivity, error, Toast.LENGTH_SHORT).show();
					return;
				} else {
					addActivity.finishWithResult(99);
				}
			}
		}
	}
}
