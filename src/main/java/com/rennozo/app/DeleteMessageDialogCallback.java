/*
 * Confirmation callback for deleting one private message. OK starts a DeletePrivateMessageTask
 * that reads the activity and message from this object, and cancel leaves everything unchanged.
 */
package com.rennozo.app;

import com.rennozo.data.UMessage;
import com.rennozo.util.IDialogCallback;

class DeleteMessageDialogCallback implements IDialogCallback {

    final PrivateMessage privateMessage;

    final UMessage message;

    DeleteMessageDialogCallback(PrivateMessage privateMessage, UMessage message) {
        this.privateMessage = privateMessage;
        this.message = message;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOk() {
        new DeletePrivateMessageTask(this).execute();
    }
}
