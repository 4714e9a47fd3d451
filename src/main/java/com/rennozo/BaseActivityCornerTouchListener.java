/*
 * Tags the view with a boxed Integer on each press, by where the press lands, so that the click
 * handling that follows can tell the regions apart. Returning false leaves the event to normal
 * click handling.
 */
package com.rennozo;

import android.view.MotionEvent;
import android.view.View;

class BaseActivityCornerTouchListener
  implements View.OnTouchListener
{
  final BaseActivity activity;

  BaseActivityCornerTouchListener(BaseActivity baseActivity)
  {
    this.activity = baseActivity;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      float x = event.getX();
      float y = event.getY();
      // Example with width 480: a press at (420, 30) gives 490 >= 480 and 30 <= 70, so tag 2; a
      // press at (40, 30) gives tag 3.
      if (x + 70 >= view.getWidth() && y <= 70)
      {
        view.setTag(2);
      }
      else if (x <= 60 && y <= 70)
      {
        view.setTag(3);
      }
      else {
        view.setTag(2);
      }
    }

    return false;
  }
}
