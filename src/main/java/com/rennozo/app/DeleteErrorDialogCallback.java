/*
 * Handles the dialog shown after a failed delete has been queued for retry. OK finishes the
 * PrivateMessage screen reached through the task's callback, and cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class DeleteErrorDialogCallback implements IDialogCallback {

    final DeletePrivateMessageTask task;

    DeleteErrorDialogCallback(DeletePrivateMessageTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOk() {
        task.callback.privateMessage.finish();
    }
}
