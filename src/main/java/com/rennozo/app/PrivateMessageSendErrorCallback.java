/*
 * Handles the dialog shown after a failed send has been queued for retry. OK finishes the
 * PrivateMessage activity, and cancel does nothing.
 */
package com.rennozo.app;

import com.rennozo.util.IDialogCallback;

class PrivateMessageSendErrorCallback implements IDialogCallback {

    final SendPrivateMessageTask task;

    PrivateMessageSendErrorCallback(SendPrivateMessageTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOk() {
        task.activity.finish();
    }
}
