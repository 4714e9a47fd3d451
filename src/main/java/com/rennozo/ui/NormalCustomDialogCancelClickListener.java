/*
 * Handles the cancel button of the custom dialog.
 */
package com.rennozo.ui;

import android.view.View;

import com.rennozo.util.Log;

/**
 * 取消按钮事件
 *
 * 1. 回调onCancel
 * 2. 隐藏对话框
 */
class NormalCustomDialogCancelClickListener implements View.OnClickListener {

    final NormalCustomDialog dialog;

    NormalCustomDialogCancelClickListener(NormalCustomDialog dialog) {
        this.dialog = dialog;
    }

    /** 取消按钮 */
    @Override
    public void onClick(View v) {
        if(Log.D()) Log.d(NormalCustomDialog.TAG, "btnCancel click.");

        // The callback runs before dismiss, so it still sees the dialog open; with no callback
        // set, the dialog just closes.
        if(null != dialog.callback) dialog.callback.onCancel();
        dialog.dismiss();
    }
}
