/*
 * Saves the channel when Enter goes down on a view while the account field holds non-blank text.
 * The key is consumed only then; otherwise it passes on.
 */
package com.rennozo.app;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener {
	final ChannelsAdd addActivity;
	EnterKeyListener(ChannelsAdd activity) {
		addActivity = activity;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			if (addActivity.accountEdit.getText().toString().trim().length() > 0) {
				addActivity.saveChannel();
				result = true;
			}
		}
		return result;
	}
}
