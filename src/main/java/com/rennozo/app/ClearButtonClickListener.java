/*
 * Asks the user to confirm before clearing the input. The dialog's answer is handled by
 * ClearConfirmCallback, which reaches the owner through this listener.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.R;
import com.rennozo.util.CommonUtils;

class ClearButtonClickListener implements View.OnClickListener {
	
	final CommentMessage owner;
	
	ClearButtonClickListener(CommentMessage owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		CommonUtils.createCustomDialog(owner, R.string.title_dialog,
				R.string.dialog_hint_clear_input, new ClearConfirmCallback(this)).show();
	}
}
