/*
 * Dismisses the popup's window on any click of the attached view, the same action as
 * DrawableWindowClickDismissListener.
 */
package com.rennozo.ui;

import android.view.View;

/**
 * 点击时关闭
 *
 */
class DrawableWindowImageClickDismissListener implements View.OnClickListener {

    final ImgPopupWindowWithDrawable popup;

    DrawableWindowImageClickDismissListener(ImgPopupWindowWithDrawable popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.window.dismiss();
    }

}
