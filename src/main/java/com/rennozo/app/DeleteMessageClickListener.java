/*
 * Handles the delete item of a message's action menu. It hands the captured message to
 * PrivateMessage.confirmDelete, then closes the menu whether or not deletion goes ahead.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.data.UMessage;

class DeleteMessageClickListener implements View.OnClickListener {

    final PrivateMessage privateMessage;

    final UMessage message;

    DeleteMessageClickListener(PrivateMessage privateMessage, UMessage message) {
        this.privateMessage = privateMessage;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        privateMessage.confirmDelete(message);
        privateMessage.actionMenu.dismiss();
    }
}
