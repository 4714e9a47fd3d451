/*
 * Holds the ChannelsEdit screen passed in at construction and forwards each view click to it,
 * keeping no state of its own.
 */
package com.rennozo.app;

import android.view.View;

/**
 * Every click calls ChannelsEdit.saveProfile.
 */
class ChannelsEditActionListener implements View.OnClickListener {
    final ChannelsEdit channelsEdit;

    ChannelsEditActionListener(ChannelsEdit channelsEdit) {
        this.channelsEdit = channelsEdit;
    }

    @Override
    public void onClick(View v) {
        channelsEdit.saveProfile();
    }
}
