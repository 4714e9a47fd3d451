package com.rennozo.ui;

import android.view.View;

/**
 * 点击时关闭
 *
 */
class DrawableWindowClickDismissListener2 implements View.OnClickListener {

    final ImgPopupWindowWithDrawable drawable;

    DrawableWindowClickDismissListener2(ImgPopupWindowWithDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onClick(View v) {
        // Same behaviour as DrawableWindowClickDismissListener: any click closes the popup window.
        drawable.window.dismiss();
    }

}
