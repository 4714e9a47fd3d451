/*
 * Opens the user detail screen for the captured value string when clicked.
 */
package com.rennozo.app;

import android.view.View;

class ValueClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	final String value;
	ValueClickListener(MessageRowFiller filler, String str) {
		owner = filler;
		value = str;
	}
	@Override
	public void onClick(View v) {
		owner.launchUserDetail(value);
	}
	
}
