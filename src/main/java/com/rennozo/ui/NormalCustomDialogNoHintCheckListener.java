/*
 * Tracks the box the user checks to stop further hints: swaps its image to match its state and
 * records that state in the dialog's noHintAgain field.
 */
package com.rennozo.ui;

import android.widget.CompoundButton;

import com.rennozo.R;

/**
 * 选择框事件
 *
 */
class NormalCustomDialogNoHintCheckListener implements CompoundButton.OnCheckedChangeListener {

    final NormalCustomDialog dialog;

    NormalCustomDialogNoHintCheckListener(NormalCustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The drawable follows isChecked, so the image and noHintAgain always agree.
        if(isChecked) buttonView.setButtonDrawable(R.drawable.btn_check_on);
        else buttonView.setButtonDrawable(R.drawable.btn_check_off);

        dialog.noHintAgain = isChecked;
    }

}
