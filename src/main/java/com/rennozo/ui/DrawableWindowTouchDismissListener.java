/*
 * Closes the popup's window when a touch lands outside it.
 */
package com.rennozo.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 从屏幕上关闭
 *
 */
class DrawableWindowTouchDismissListener implements View.OnTouchListener {

    final ImgPopupWindowWithDrawable popup;

    DrawableWindowTouchDismissListener(ImgPopupWindowWithDrawable popup) {
        this.popup = popup;
    }

    /** 触摸窗口外部区域时关闭 */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_OUTSIDE is consumed by returning true; every other event returns false so
        // the view still handles it normally.
        boolean r = false;
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
            popup.window.dismiss();

            r = true;
        }
        return r;
    }

}
