package com.rennozo.ui;

import android.widget.PopupWindow;

import com.rennozo.util.ImageUtils;

/**
 * PopupWindow 隐藏事件
 *
 * 1. 关闭时回收图片资源
 */
class DrawableWindowDismissListener implements PopupWindow.OnDismissListener {

    final ImgPopupWindowWithDrawable popup;
    final PopupWindow.OnDismissListener listener;

    DrawableWindowDismissListener(ImgPopupWindowWithDrawable popup, PopupWindow.OnDismissListener listener) {
        this.popup = popup;
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        // Releases popup.img before passing the dismiss on, in the same order as
        // ImgPopupWindowDismissListener.
        ImageUtils.recycleImage(popup.img);

        // A null chained listener is allowed and skipped.
        if(null != listener) listener.onDismiss();
    }

}
