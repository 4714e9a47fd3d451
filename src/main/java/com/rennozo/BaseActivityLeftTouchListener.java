/*
 * Tags the view with a boxed Integer on each press: 1 near the right edge, 3 near the left edge, 2
 * elsewhere. Returning false keeps normal click handling.
 */
package com.rennozo;

import android.view.MotionEvent;
import android.view.View;

class BaseActivityLeftTouchListener
  implements View.OnTouchListener
{
  final BaseActivity activity;

  BaseActivityLeftTouchListener(BaseActivity baseActivity)
  {
    activity = baseActivity;
  }

  @Override
  public boolean onTouch(View paramView, MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      float x = event.getX();
      // The right edge is tested first. For width 480, x = 420 gives tag 1, x = 50 gives tag 3 and
      // x = 200 gives tag 2.
      if (x + 70 >= paramView.getWidth())
      {
        paramView.setTag(1);
      }
      else if (x <= 70)
      {
        paramView.setTag(3);
      }
      else {
        paramView.setTag(2);
      }
    }

    return false;
  }
}
