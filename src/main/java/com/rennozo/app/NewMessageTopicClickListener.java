/*
 * Forwards each click to insertTrendTopic on the compose screen and does nothing else.
 */
package com.rennozo.app;

import android.view.View;

class NewMessageTopicClickListener implements View.OnClickListener {

    final NewMessage message;

    NewMessageTopicClickListener(NewMessage message) {
        this.message = message;
    }

    @Override
    public void onClick(View arg0) {
        message.insertTrendTopic();
    }
}
