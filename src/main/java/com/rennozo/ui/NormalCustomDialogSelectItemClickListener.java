/*
 * Handles a tap on a row of the select dialog, in one of two modes chosen by isSingleChoice.
 */
package com.rennozo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.data.Atgroup;
import com.rennozo.data.Channel;
import com.rennozo.util.Log;

/**
 * 项目事件
 *
 */
class NormalCustomDialogSelectItemClickListener implements AdapterView.OnItemClickListener {

    final NormalCustomDialogSelect selectDialog;

    NormalCustomDialogSelectItemClickListener(NormalCustomDialogSelect selectDialog) {
        this.selectDialog = selectDialog;
    }

    /** 单个项目发生点击动作 */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if(Log.D()) Log.d(NormalCustomDialogSelect.TAG, "onListItemClick position = "+position);

        // Single choice: the row's name view carries the item as its tag; an Atgroup or Channel
        // gives its _id, any other tag gives its toString, and that string is stored in uuid.
        if(selectDialog.isSingleChoice) {
            // 相应处理
            TextView txt = (TextView)v.findViewById(R.id.txt_name);
            Object tag = txt.getTag();
            if(tag instanceof Atgroup) {
                Atgroup atgroup = (Atgroup)txt.getTag();
                selectDialog.uuid = atgroup._id;
            } else if(tag instanceof Channel) {
                Channel channel = (Channel)txt.getTag();
                selectDialog.uuid = channel._id;
            } else {
                selectDialog.uuid = tag.toString();
            }

            // onOk is called right away, but the dialog is not dismissed here.
            if(null != selectDialog.callback) selectDialog.callback.onOk();
        } else {
            // 复选框选择
            CheckBox checkbox = (CheckBox)v.findViewById(R.id.cbx_checked);
            // Multiple choice: the row checkbox's tag is toggled in selects exactly as
            // NormalCustomDialogSelectCheckListener does; only the checkbox drawable is changed,
            // its checked state is not set.
            Object tag = checkbox.getTag();
            if(selectDialog.selects.contains(tag)) {
                selectDialog.selects.remove(tag);
                checkbox.setButtonDrawable(R.drawable.btn_check_off);
            } else {
                selectDialog.selects.add(tag);
                checkbox.setButtonDrawable(R.drawable.btn_check_on);
            }
        }
    }
}
