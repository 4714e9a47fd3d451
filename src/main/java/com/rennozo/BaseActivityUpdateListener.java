/*
 * Reacts to the result of an update check by status code. Code 0 hands the activity and updateInfo
 * to b.a and logs; codes 1 to 3 each show a short toast; any other code does nothing.
 */
package com.rennozo;

import android.widget.Toast;

import com.rennozo.util.Log;
import com.umeng.b.b;
import com.umeng.b.e;
import com.umeng.b.f;

class BaseActivityUpdateListener implements e
{
  final BaseActivity activity;

  BaseActivityUpdateListener(BaseActivity baseActivity)
  {
    this.activity = baseActivity;
  }

  @Override
  public void a(int statusCode, f updateInfo)
  {
    switch (statusCode)
    {
    case 0:
      b.a(this.activity, updateInfo);
      Log.i(this.activity.logTag, "show dialog");
      break;
    // The toasts say that the app is already the latest version (1), that wifi is not connected
    // (2), or that the connection timed out (3).
    case 1:
      Toast.makeText(this.activity, "当前已是最新版本,无须更新", Toast.LENGTH_SHORT)
          .show();
      break;
    case 2:
      Toast.makeText(this.activity, "当前非wifi状态，请连接wifi后，再更新",
          Toast.LENGTH_SHORT).show();
      break;
    case 3:
      Toast.makeText(this.activity, "连接超时，请重新更新", Toast.LENGTH_SHORT)
          .show();
    }
  }
}
