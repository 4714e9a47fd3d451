/*
 * Click handler that opens a confirmation dialog on the compose screen; confirming it runs
 * ClearInputDialogCallback, which empties the message text.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.R;
import com.rennozo.util.CommonUtils;

class ClearInputClickListener implements View.OnClickListener {
	
	final NewMessage message;
	
	ClearInputClickListener(NewMessage message) {
		this.message = message;
	}
	
	@Override
	public void onClick(View v) {
		CommonUtils.createCustomDialog(message, R.string.title_dialog, R.string.dialog_hint_clear_input, new ClearInputDialogCallback(this)).show();
	}
}
