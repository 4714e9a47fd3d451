/*
 * Sends any click on its view to BaseActivity.launchSettings; the clicked view is not examined.
 */
package com.rennozo;

import android.view.View;

class BaseActivityMenuClickListener implements View.OnClickListener
{
  final BaseActivity activity;

  BaseActivityMenuClickListener(BaseActivity baseActivity)
  {
    this.activity = baseActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    activity.launchSettings();
  }
}
