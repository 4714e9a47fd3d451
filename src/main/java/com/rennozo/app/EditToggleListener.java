/*
 * Toggles whether the nickname field on the edit screen accepts typing, keeping the activity's
 * flag and the field's enabled state in step.
 */
package com.rennozo.app;

import android.view.View;

class EditToggleListener implements View.OnClickListener {
	final ChannelsEdit editActivity;
	EditToggleListener(ChannelsEdit activity) {
		editActivity = activity;
	}
	@Override
	public void onClick(View arg0) {
		editActivity.nicknameEditable = ! editActivity.nicknameEditable;
		editActivity.nicknameInput.setEnabled(editActivity.nicknameEditable);
	}
}
