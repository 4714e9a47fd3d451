package com.rennozo.ui;

import android.widget.PopupWindow;

import com.rennozo.util.ImageUtils;

/**
 * PopupWindow 隐藏事件
 *
 * 1. 关闭时回收图片资源
 */
class DrawableWindowDismissListener implements PopupWindow.OnDismissListener {

    final ImgPopupWindowWithDrawable drawable;
    final PopupWindow.OnDismissListener listener;

    DrawableWindowDismissListener(ImgPopupWindowWithDrawable drawable, PopupWindow.OnDismissListener listener) {
        this.drawable = drawable;
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        // Releases drawable.img before passing the dismiss on, in the same order as
        // ImgPopupWindowDismissListener.
        ImageUtils.recycleImage(drawable.img);

        // A null chained listener is allowed and skipped.
        if(null != listener) listener.onDismiss();
    }

}
