/*
 * Forwards every click on the view it is attached to to the owning BaseActivity's
 * handleActionClick; the clicked view itself is not examined.
 */
package com.rennozo;

import android.view.View;

class BaseActivityActionClickListener
  implements View.OnClickListener
{
  final BaseActivity activity;

  BaseActivityActionClickListener(BaseActivity baseActivity)
  {
    this.activity = baseActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    activity.handleActionClick();
  }
}
