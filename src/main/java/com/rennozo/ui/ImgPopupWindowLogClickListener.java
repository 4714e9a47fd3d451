/*
 * On a click of the image, writes a debug log line when Log.D() allows it, then asks the window to
 * show the full image.
 */
package com.rennozo.ui;

import android.view.View;

import com.rennozo.util.Log;

/**
 * 点击图片事件
 *
 * 1. 调试时记录日志
 * 2. 显示原始大图
 *
 */
class ImgPopupWindowLogClickListener implements View.OnClickListener {

    final ImgPopupWindow window;

    ImgPopupWindowLogClickListener(ImgPopupWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        if(Log.D()) Log.d(ImgPopupWindow.TAG, "imgOnClickListener.click");

        window.launchShowImage();
    }

}
