/*
 * Toggles a checkbox's tag in the select dialog's selects collection when the box changes.
 */
package com.rennozo.ui;

import android.widget.CompoundButton;

import com.rennozo.R;

/**
 * 选择框事件
 *
 */
class NormalCustomDialogSelectCheckListener implements CompoundButton.OnCheckedChangeListener {

    final NormalCustomDialogSelect selectDialog;

    NormalCustomDialogSelectCheckListener(NormalCustomDialogSelect selectDialog) {
        this.selectDialog = selectDialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The new checked state is ignored: the tag is removed if present and added if absent, and
        // the drawable follows the collection, so selects decides what counts as chosen.
        Object tag = buttonView.getTag();
        if(selectDialog.selects.contains(tag)) {
            selectDialog.selects.remove(tag);
            buttonView.setButtonDrawable(R.drawable.btn_check_off);
        } else {
            selectDialog.selects.add(tag);
            buttonView.setButtonDrawable(R.drawable.btn_check_on);
        }

    }

}
