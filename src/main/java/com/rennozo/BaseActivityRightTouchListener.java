/*
 * Tags the view with a boxed Integer on each press: 1 within 70 px of the right edge, 2 elsewhere.
 * Returning false lets the click still happen.
 */
package com.rennozo;

import android.view.MotionEvent;
import android.view.View;

class BaseActivityRightTouchListener implements View.OnTouchListener
{
  final BaseActivity activity;

  BaseActivityRightTouchListener(BaseActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      float x = event.getX();
      // For width 480, x = 410 gives 480 >= 480, so tag 1; x = 400 gives tag 2.
      if (x + 70 >= view.getWidth())
      {
        view.setTag(1);
      }
      else {
        view.setTag(2);
      }
    }

    return false;
  }
}
