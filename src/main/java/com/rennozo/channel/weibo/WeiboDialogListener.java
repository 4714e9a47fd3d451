package com.rennozo.channel.weibo;

import android.os.Bundle;

/**
 * Result of the sign-in dialog. onComplete gets the redirect URL's parameters (access_token,
 * expires_in, uid).
 */
public interface WeiboDialogListener {

	public void onComplete(Bundle values);

	public void onWeiboException(WeiboException e);

	public void onError(DialogError e);

	public void onCancel();

}
