/*
 * Wraps an optional dismiss listener so that ImgPopupWindow's image is recycled whenever the
 * window closes.
 */
package com.rennozo.ui;

import android.widget.PopupWindow;

import com.rennozo.util.ImageUtils;

/**
 * PopupWindow 隐藏事件
 *
 * 1. 关闭时回收图片资源
 */
class ImgPopupWindowDismissListener implements PopupWindow.OnDismissListener {

    final ImgPopupWindow window;
    final PopupWindow.OnDismissListener listener;

    ImgPopupWindowDismissListener(ImgPopupWindow window, PopupWindow.OnDismissListener listener) {
        this.window = window;
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        // Recycling comes first; then the wrapped listener, if one was given, is told of the
        // dismiss, and a null listener is skipped.
        ImageUtils.recycleImage(window.img);

        if(null != listener) listener.onDismiss();
    }

}
