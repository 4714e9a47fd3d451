/*
 * Each click flips ChannelsEdit.descEditable and enables or disables descInput to match, so the
 * flag and the field's enabled state stay in step.
 */
package com.rennozo.app;

import android.view.View;

class ChannelsEditToggleListener implements View.OnClickListener {
    final ChannelsEdit channelsEdit;

    ChannelsEditToggleListener(ChannelsEdit channelsEdit) {
        this.channelsEdit = channelsEdit;
    }

    @Override
    public void onClick(View v) {
    	// The flag is flipped first so the next line applies the new value, not the old one.
    	channelsEdit.descEditable = !channelsEdit.descEditable;
        channelsEdit.descInput.setEnabled(channelsEdit.descEditable);
    }
}
