/*
 * Routes any click on its view to BaseActivity.launchChannels; the clicked view is ignored.
 */
package com.rennozo;

import android.view.View;

class BaseActivityBackClickListener implements View.OnClickListener
{
  final BaseActivity activity;

  BaseActivityBackClickListener(BaseActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    activity.launchChannels();
  }
}
