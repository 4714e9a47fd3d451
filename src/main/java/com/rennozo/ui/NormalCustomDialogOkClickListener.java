/*
 * Handles the OK button of the custom dialog.
 */
package com.rennozo.ui;

import android.view.View;

import com.rennozo.util.Log;

/**
 * 确定按钮事件
 *
 * 1. 输入内容
 * 2. 回调onOk
 * 3. 隐藏对话框
 */
class NormalCustomDialogOkClickListener implements View.OnClickListener {

    final NormalCustomDialog dialog;

    NormalCustomDialogOkClickListener(NormalCustomDialog dialog) {
        this.dialog = dialog;
    }

    /** 确定按钮 */
    @Override
    public void onClick(View v) {
        if(Log.D()) Log.d(NormalCustomDialog.TAG, "btnOk click.");

        // Input is read only when needInput is set; it is trimmed, and blank text leaves inputStr
        // at its old value, e.g. "  abc " stores "abc" but "   " stores nothing.
        if(dialog.needInput) {
            String text = dialog.edtInput.getText().toString().trim();
            if (text.length() > 0)
                dialog.inputStr = text;
        }

        // onOk runs before dismiss so the callback can read inputStr.
        if(null != dialog.callback)
            dialog.callback.onOk();

        dialog.dismiss();
    }
}
