package com.rennozo.ui;

import android.view.View;

/**
 * 点击时关闭
 *
 */
class DrawableWindowImageClickDismissListener implements View.OnClickListener {

    final ImgPopupWindowWithDrawable drawable;

    DrawableWindowImageClickDismissListener(ImgPopupWindowWithDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onClick(View v) {
        // Same behaviour as DrawableWindowClickDismissListener: any click closes the popup window.
        drawable.window.dismiss();
    }

}
