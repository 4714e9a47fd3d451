package com.rennozo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rennozo.channel.weibo.Weibo;
import com.rennozo.data.Channel;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;

/**
 * Sign-in screen: the primary button opens the sign-in dialog (WeiboAuthListener takes its
 * result), the secondary one offers to register by SMS.
 */
public class Login extends Activity {

	final String logTag = "RennoZo." + Login.class.getSimpleName();

	/** Set when the sign-in dialog opens; WeiboAuthListener reads the profile through it. */
	Weibo weiboClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		if (Log.D()) {
			Log.d(logTag, "onCreate");
		}

		TextView hint = (TextView) findViewById(R.id.txt_login_hint);
		hint.setText(VideoUrlResolver.getLoginHint(this));
		Button primary = (Button) findViewById(R.id.btn_login);
		primary.setOnClickListener(new LoginPrimaryClickListener(this));
		Button secondary = (Button) findViewById(R.id.btn_register);
		secondary.setOnClickListener(new LoginSecondaryClickListener(this));
	}

	final void authorizeWeibo() {
		weiboClient = new Weibo();
		weiboClient.authorize(this, new WeiboAuthListener(this));
	}

	final void showRegisterDialog() {
		CommonUtils.createCustomDialog(this, R.string.title_register, R.string.msg_register_sms,
				new LoginDialogCallback(this)).show();
	}

	/** Opens the SMS composer with the activation text, then says what to do next (dialog 1001). */
	final void sendActivationSms() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", getString(R.string.str_activation_sms));
		startActivity(intent);
		showDialog(1001);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1001) {
			return CommonUtils.createCustomDialog(this, R.string.title_register,
					R.string.msg_sms_sent, new LoginDialogDismissCallback(this));
		}
		return super.onCreateDialog(id);
	}

	/** Opens the system's page of an installed package, where its data can be cleared. */
	final void openAppSettings(String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName));
		startActivity(intent);
	}

	/** Follows the app's own account on the channel, in the background. */
	static void createFriendship(Login login, Channel channel) {
		new FollowOfficialTask(login, channel).execute();
	}

	final void launchMessages() {
		Intent intent = new Intent(this, Messages.class);
		intent.putExtra("extra_notice_type", 401);
		intent.putExtra("extra_name", getString(R.string.notice_allchannel));
		intent.putExtra("extra_target_id", "");
		startActivity(intent);
		finish();
	}

}
