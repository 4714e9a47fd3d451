package com.rennozo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennozo.app.Channels;
import com.rennozo.app.Help;
import com.rennozo.app.NewMessage;
import com.rennozo.app.Notices;
import com.rennozo.app.Search;
import com.rennozo.app.Settings;
import com.rennozo.app.Special;
import com.rennozo.app.SystemSettings;
import com.rennozo.app.TaskQueueActivity;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.PrefsStore;
import com.umeng.b.b;

/**
 * Base of the app's screens: its own title bar above the content, the hooks each screen fills
 * in, the touch listeners that tag list rows, and the launchers shared by the screens.
 */
public abstract class BaseActivity extends FragmentActivity {

	public String logTag = "RennoZo." + getClass().getSimpleName();

	public Handler handler = new Handler();

	/** The screen's command panel (R.id.panel_cmd), or null when its layout has none. */
	public View cmdPanel;

	protected abstract int getLayoutResId();

	/** The title's string id; 0 for none. */
	protected abstract int getTitleResId();

	/** The title bar's layout; 0 when the screen's own layout holds its bar. */
	protected int getTitleBarLayoutId() {
		return R.layout.title_bar;
	}

	protected String getTitleText() {
		int titleResId = getTitleResId();
		return titleResId == 0 ? null : getString(titleResId);
	}

	/** Builds the screen's content; setupButtons runs after it. */
	protected abstract void fillContent();

	/**
	 * Reads the saved state, or the intent when there is none; false closes the screen.
	 */
	protected abstract boolean initWithBundle(Bundle bundle);

	/** true makes the screen follow the orientation chosen in the settings. */
	protected boolean shouldAdjustOrientation() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.D()) {
			Log.d(logTag, "onCreate");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		b.setUpdateListener(new BaseActivityUpdateListener(this));

		if (!initWithBundle(savedInstanceState)) {
			finish();
			return;
		}
		if (shouldAdjustOrientation()) {
			// list_preference_orientation: 1 portrait, 2 landscape
			int orientation = CommonUtils.getDefaultInt(this, "list_preference_orientation", 1);
			setRequestedOrientation(orientation == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		LayoutInflater inflater = getLayoutInflater();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (getTitleBarLayoutId() != 0) {
			inflater.inflate(getTitleBarLayoutId(), root, true);
		}
		View content = inflater.inflate(getLayoutResId(), root, false);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1f));
		setContentView(root);

		cmdPanel = findViewById(R.id.panel_cmd);
		TextView titleView = (TextView) findViewById(R.id.title_bar_text);
		if (titleView != null) {
			String title = getTitleText();
			if (title != null) {
				titleView.setText(title);
			}
		}
		fillContent();
		setupButtons();
	}

	/**
	 * Default title bar: the title opens the accounts; the buttons stay hidden until a screen
	 * shows them, the left one opening the settings and the right one running handleActionClick.
	 */
	protected void setupButtons() {
		View title = findViewById(R.id.title_bar_text);
		if (title != null) {
			title.setOnClickListener(new BaseActivityBackClickListener(this));
		}
		Button left = (Button) findViewById(R.id.title_bar_left_button);
		if (left != null) {
			left.setOnClickListener(new BaseActivityMenuClickListener(this));
		}
		Button right = (Button) findViewById(R.id.title_bar_right_button);
		if (right != null) {
			right.setOnClickListener(new BaseActivityActionClickListener(this));
		}
	}

	/** The title bar's right button: writes a new message. */
	void handleActionClick() {
		onTitleButtonClick();
	}

	/** Opens the composer for a new message. */
	public void onTitleButtonClick() {
		startActivity(new Intent(this, NewMessage.class));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			launchSettings();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Result 2048: the accounts or the special follows picked a notice, whose messages open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 2048 && data != null) {
			Intent intent = new Intent(this, Messages.class);
			intent.putExtras(data);
			startActivity(intent);
		}
	}

	/** Tags a touched row 1 (right strip), 3 (left strip) or 2 (middle). */
	public View.OnTouchListener createFirstTouchListener() {
		return new BaseActivityLeftTouchListener(this);
	}

	/** Tags a touched row 1 (right strip) or 2. */
	public View.OnTouchListener createSecondTouchListener() {
		return new BaseActivityRightTouchListener(this);
	}

	/** Tags a touched row 3 (top-left corner) or 2. */
	public View.OnTouchListener createThirdTouchListener() {
		return new BaseActivityCornerTouchListener(this);
	}

	public void launchChannels() {
		startActivityForResult(new Intent(this, Channels.class), 0);
	}

	/** Special follows: users and keywords. */
	public void launchSpecial() {
		startActivityForResult(new Intent(this, Special.class), 0);
	}

	/** The list of special follows, to add or delete them. */
	public void launchNoticesEdit() {
		startActivity(new Intent(this, Notices.class));
	}

	public void launchSettings() {
		startActivity(new Intent(this, Settings.class));
	}

	public void launchSearch() {
		startActivity(new Intent(this, Search.class));
	}

	public void launchTaskQueue() {
		startActivity(new Intent(this, TaskQueueActivity.class));
	}

	public void launchSystemSettings() {
		startActivity(new Intent(this, SystemSettings.class));
	}

	public void launchHelp() {
		startActivity(new Intent(this, Help.class));
	}

	/** Feedback is a private message to the app's own account. */
	public void launchFeedback() {
		Intent intent = new Intent(this, NewMessage.class);
		intent.putExtra("extra_launch_mode", 5);
		intent.putExtra("ExtraUserId", "1000000001");
		startActivity(intent);
	}

	public void launchAbout() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(AppStatusUtil.getVersionString(this))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Opens a new message that recommends the app. */
	public void startRecommend() {
		Intent intent = new Intent(this, NewMessage.class);
		intent.putExtra("extra_launch_mode", 1);
		intent.putExtra("extra_repost_string", VideoUrlResolver.getIntroRecommend(this));
		startActivity(intent);
	}

	/** Checks for a new version on any network; the answer comes as a toast or a dialog. */
	public void startCheckVersion() {
		PrefsStore.setUpdateFlag(false);
		PrefsStore.checkUpdate(this);
	}

}
