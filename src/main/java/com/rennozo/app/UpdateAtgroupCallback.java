/*
 * Handles the dialog that saves the chosen users into an existing mention group. OK replaces that
 * group's members, and cancel finishes the owner.
 */
package com.rennozo.app;

import android.text.TextUtils;

import com.rennozo.data.Atgroup;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class UpdateAtgroupCallback implements IDialogCallback {
	
	final CommentMessage owner;
	final ArrayList<UserWithPinYinHeaderChar> users;
	
	UpdateAtgroupCallback(CommentMessage owner, ArrayList<UserWithPinYinHeaderChar> users) {
		this.owner = owner;
		this.users = users;
	}

	@Override
	public void onCancel() {
		owner.finishWithResult();
	}

	@Override
	public void onOk() {
		if (Log.D()) {
			Log.d(owner.logTag, "saveAtgroup uuid = " + owner.atgroupDialog.uuid);
		}
		String uuid = owner.atgroupDialog.uuid;
		// With no uuid chosen, or no group with that id, OK neither saves nor finishes, so the
		// dialog's outcome is left open.
		if (!TextUtils.isEmpty(uuid)) {
			Atgroup group = AtGroupManager.getGroupById(owner, uuid);
			if (group != null) {
				// The group's members are replaced by this list, not added to it.
				AtGroupManager.replaceMembers(owner, group, users);
				owner.finishWithResult();
			}
		}
	}
}
