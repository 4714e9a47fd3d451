/*
 * Confirm handler for the save-path screen: it stores the screen's current directory, plus a
 * trailing slash, as the file save path, shows a fixed short toast and closes the screen.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.util.CommonUtils;

class SavePathConfirmListener implements View.OnClickListener {
    final ChangeFileSavePath activity;

    SavePathConfirmListener(ChangeFileSavePath changeFileSavePath) {
        this.activity = changeFileSavePath;
    }

    @Override
    public void onClick(View view) {
        CommonUtils.setSaveFilePath(this.activity, this.activity.currentPath + "/");
        Toast.makeText(this.activity, "修改成功", 0).show();
        this.activity.finish();
    }
}
