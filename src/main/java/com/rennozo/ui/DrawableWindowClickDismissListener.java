/*
 * Closes the popup's window when the view this listener is attached to is clicked, by calling
 * dismiss on it.
 */
package com.rennozo.ui;

import android.view.View;

/**
 * 从屏幕上关闭
 *
 */
class DrawableWindowClickDismissListener implements View.OnClickListener {

    final ImgPopupWindowWithDrawable popup;

    DrawableWindowClickDismissListener(ImgPopupWindowWithDrawable popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.window.dismiss();
    }

}
