/*
 * Refreshes the channels and then dismisses the action dialog that the menu item belongs to.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class ReloadMenuClickListener implements View.OnClickListener {
	final Channels owner;
	final ActionDialog dialog;
	ReloadMenuClickListener(Channels channels, ActionDialog actionDialog) {
		owner = channels;
		dialog = actionDialog;
	}
	@Override
	public void onClick(View v) {
		owner.runRefresh();
		dialog.dismiss();
	}
}
