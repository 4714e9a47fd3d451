/*
 * Handles the OK button of the select dialog.
 */
package com.rennozo.ui;

import android.view.View;

import com.rennozo.util.Log;

/**
 * 确定按钮事件
 *
 */
class NormalCustomDialogSelectOkClickListener implements View.OnClickListener {

    final NormalCustomDialogSelect selectDialog;

    NormalCustomDialogSelectOkClickListener(NormalCustomDialogSelect selectDialog) {
        this.selectDialog = selectDialog;
    }

    /** 确定按钮 */
    @Override
    public void onClick(View v) {
        if(Log.D()) Log.d(NormalCustomDialogSelect.TAG, "btnOk click.");

        // Tells the callback, if any, before dismissing, so it can read the dialog's choices while
        // the dialog is still open.
        if(null != selectDialog.callback) selectDialog.callback.onOk();
        selectDialog.dismiss();
    }
}
