/*
 * Closes the ChangeFileSavePath screen when the attached view is clicked.
 */
package com.rennozo.app;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final ChangeFileSavePath activity;
	CloseClickListener(ChangeFileSavePath path) {
		activity = path;
	}
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
