/*
 * Opens the full image through the window's launchShowImage on any click, without logging.
 */
package com.rennozo.ui;

import android.view.View;

/**
 * 点击图片事件
 *
 * 1. 显示原始大图
 *
 */
class ImgPopupWindowShowImageListener implements View.OnClickListener {

    final ImgPopupWindow window;

    ImgPopupWindowShowImageListener(ImgPopupWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        window.launchShowImage();
    }

}
