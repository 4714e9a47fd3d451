/*
 * Copies a message's body to the clipboard when its menu item is clicked. It shows a toast only
 * when ClipboardUtil.copyText reports success.
 */
package com.rennozo.app;

import android.view.View;
import android.widget.Toast;

import com.rennozo.data.UMessage;
import com.rennozo.util.ClipboardUtil;

class CopyMessageClickListener implements View.OnClickListener {

    final PrivateMessage privateMessage;

    final UMessage message;

    CopyMessageClickListener(PrivateMessage privateMessage, UMessage message) {
        this.privateMessage = privateMessage;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (ClipboardUtil.copyText(v.getContext(), message.body)) {
            Toast.makeText(privateMessage, "复制成功", Toast.LENGTH_SHORT).show();
        }
        // The action menu closes whether or not the copy succeeded.
        privateMessage.actionMenu.dismiss();
    }
}
