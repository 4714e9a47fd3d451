/*
 * Touch handler that dismisses the image popup on a touch outside it and consumes that event. Any
 * other touch returns false, so it is handled normally.
 */
package com.rennozo.ui;

import android.view.MotionEvent;
import android.view.View;

class ImgOutsideTouchListener implements View.OnTouchListener{
	final ImgPopupWindow window;

	ImgOutsideTouchListener(ImgPopupWindow window) {
		this.window = window;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action=event.getAction(); 
		if(action==MotionEvent.ACTION_OUTSIDE){
			window.window.dismiss();
			return true;
		}
		return false;
	}
}
