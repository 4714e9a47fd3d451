/*
 * Handles the delete item of a channel's action menu, holding both the Channels screen and the
 * ActionDialog the item belongs to.
 */
package com.rennozo.app;

import android.view.View;

import popup.action.menu.ActionDialog;

class DeleteChannelMenuClickListener implements View.OnClickListener {
	final Channels owner;
	/**
	 * Kept so the menu can close itself once the item is clicked.
	 */
	final ActionDialog dialog;
	DeleteChannelMenuClickListener(Channels channels, ActionDialog actionDialog) {
		owner = channels;
		dialog = actionDialog;
	}
	@Override
	public void onClick(View v) {
		// Shows the delete confirmation, then closes the action dialog.
		owner.showDeleteConfirm();
		dialog.dismiss();
	}
}
