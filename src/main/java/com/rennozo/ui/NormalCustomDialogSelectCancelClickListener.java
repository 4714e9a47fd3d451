/*
 * Handles the cancel button of the select dialog.
 */
package com.rennozo.ui;

import android.view.View;

import com.rennozo.util.Log;

/**
 * 取消按钮事件
 *
 */
class NormalCustomDialogSelectCancelClickListener implements View.OnClickListener {

    final NormalCustomDialogSelect selectDialog;

    NormalCustomDialogSelectCancelClickListener(NormalCustomDialogSelect selectDialog) {
        this.selectDialog = selectDialog;
    }

    /** 取消按钮 */
    @Override
    public void onClick(View v) {
        if(Log.D()) Log.d(NormalCustomDialogSelect.TAG, "btnCancel click.");

        // Calls the callback's onCancel, if one is set, before closing the dialog, the same order
        // as the plain dialog's cancel button.
        if(null != selectDialog.callback) selectDialog.callback.onCancel();
        selectDialog.dismiss();
    }
}
