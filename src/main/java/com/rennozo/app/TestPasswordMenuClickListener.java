/*
 * Runs the Channels password test from an action menu item, then dismisses the dialog that held
 * the item.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class TestPasswordMenuClickListener implements View.OnClickListener {
	final Channels owner;
	final ActionDialog dialog;
	TestPasswordMenuClickListener(Channels channels, ActionDialog actionDialog) {
		owner = channels;
		dialog = actionDialog;
	}
	@Override
	public void onClick(View v) {
		owner.testPassword();
		dialog.dismiss();
		
	}
}
