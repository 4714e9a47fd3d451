/*
 * Copies the checkbox's checked state into the dialog's cbxDialogResult field each time it
 * changes, so the dialog can read it later.
 */
package com.rennozo.ui;

import android.widget.CompoundButton;

/**
 * 选择框事件
 *
 */
class NormalCustomDialogCheckListener implements CompoundButton.OnCheckedChangeListener {

    final NormalCustomDialog dialog;

    NormalCustomDialogCheckListener(NormalCustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        dialog.cbxDialogResult = isChecked;
    }

}
