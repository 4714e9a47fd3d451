/*
 * Splash screen that shows the version, then after short delays a welcome hint, and finally the
 * next activity. onCreate posts WelcomeHintRunnable 10 ms later. showWelcomeHint prepares storage
 * and posts WelcomeNextRunnable one second later. openNextPage opens Messages for a signed-in user
 * and Login otherwise, then finishes this activity. Both runnables are posted on versionView, so
 * it must be set before the first post.
 */
package com.rennozo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.data.Channel;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.PrefsStore;

public class Welcome extends Activity
{
  private static final String TAG = "RennoZo." + Welcome.class.getSimpleName();

  private TextView versionView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // requestWindowFeature must be called before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.welcome);

    setWallpaper();

    if (Log.D())
    {
      Log.d(TAG, "onCreate");
    }

    versionView = (TextView) findViewById(R.id.txt_version);
    versionView.setText(AppStatusUtil.getVersionString(this));
    versionView.postDelayed(new WelcomeHintRunnable(this), 10);

    System.gc();
  }

  final void showWelcomeHint()
  {
    PrefsStore.prepareStoreDir(this);
    PrefsStore.prepareCacheDir(this);

    String strWelcome = PrefsStore.getString(this, "str_welcome");
    // A missing or empty stored hint falls back to the str_welcome_hint resource.
    if (strWelcome == null || strWelcome.length() == 0)
    {
      strWelcome = getString(R.string.str_welcome_hint);
    }

    TextView txtWelcomeHintView = (TextView) findViewById(R.id.txt_welcome_hint);
    txtWelcomeHintView.setText(strWelcome);

    VideoUrlResolver.updateMainBundle(this);
    versionView.postDelayed(new WelcomeNextRunnable(this), 1000L);
  }

  private void setWallpaper()
  {
    View view = findViewById(R.id.layout);

    // Loading the wallpaper may run out of memory. The blue background colour is the fallback, and
    // a second failure is only reported to AppStatusUtil.
    try
    {
      view.setBackgroundDrawable(getResources()
          .getDrawable(R.drawable.wallpaper));
    }
    catch (OutOfMemoryError e1)
    {
      AppStatusUtil.onMemoryOverflow(this);
      try
      {
        view.setBackgroundColor(getResources().getColor(R.color.color_blue_bg));
      }
      catch (OutOfMemoryError e2)
      {
        AppStatusUtil.onMemoryOverflow(this);
      }
    }
  }

  final void openNextPage()
  {
    boolean logOutByHand = CommonUtils.getConfigBoolean(this,
        "log_out_manual", false);
    Channel channel = CurrentUserUtil.getCurrentUser(this);

    // The main screen opens only for a current user who holds an access token and has not logged
    // out by hand; every other case goes to Login.
    if (channel != null && channel.accessToken != null && !logOutByHand)
    {
      Intent intent = new Intent(this, Messages.class);
      intent.putExtra("extra_notice_type", 401);
      intent.putExtra("extra_name",
          getString(R.string.notice_allchannel));
      intent.putExtra("extra_target_id", "");

      startActivity(intent);

      recordLoginCount();
    }
    else {
      startActivity(new Intent(this, Login.class));
    }

    // finish removes the splash from the back stack, so Back does not return to it.
    finish();
  }

  /**
   * The count grows only while "log_in_no_hint_again" is unset; MessagesRecommendDialogCallback
   * sets it back to 0.
   */
  private void recordLoginCount()
  {
    if (!CommonUtils.getConfigBoolean(this, "log_in_no_hint_again", false))
    {
      // For example, with 4 stored logins this writes 5.
      int logInTimes = CommonUtils.getConfigInt(this, "log_in_times", 0);
      CommonUtils.putConfigInt(this, "log_in_times", logInTimes + 1);
    }
  }
}
