package com.rennozo.app;

import android.view.View;

/**
 * Click handler that forwards every click to NewMessage.insertTrendTopic.
 */
class NewMessageClickListener implements View.OnClickListener {

    final NewMessage message;

    NewMessageClickListener(NewMessage message) {
        this.message = message;
    }

    @Override
    public void onClick(View arg0) {
        message.insertTrendTopic();
    }
}
