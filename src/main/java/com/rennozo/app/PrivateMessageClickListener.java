/*
 * Passes the captured UMessage to PrivateMessage.sendMessage on every click of its view.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.data.UMessage;

class PrivateMessageClickListener implements View.OnClickListener {

    final PrivateMessage privateMessage;

    final UMessage message;

    PrivateMessageClickListener(PrivateMessage privateMessage, UMessage message) {
        this.privateMessage = privateMessage;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        privateMessage.sendMessage(message);
    }
}
