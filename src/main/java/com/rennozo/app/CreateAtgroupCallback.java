/*
 * Handles the dialog that saves the chosen users as a preset mention group. OK creates the group,
 * using the slot's preset id, only if no group has that id yet. Both OK and cancel then finish the
 * owner.
 */
package com.rennozo.app;

import android.text.TextUtils;

import com.rennozo.data.Atgroup;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;

import java.util.ArrayList;

class CreateAtgroupCallback implements IDialogCallback {
	
	final CommentMessage owner;
	final String defaultName;
	final int index;
	final ArrayList<UserWithPinYinHeaderChar> users;
	
	CreateAtgroupCallback(CommentMessage owner, String defaultName, int index,
			ArrayList<UserWithPinYinHeaderChar> users) {
		this.owner = owner;
		this.defaultName = defaultName;
		this.index = index;
		this.users = users;
	}

	@Override
	public void onOk() {
		String name = owner.saveAtgroupDialog.inputStr;
		if (Log.D()) {
			Log.d(owner.logTag, "saveAtgroup dialog.inputStr = " + name);
		}
		if (TextUtils.isEmpty(name)) {
			// A blank input falls back to the default name given to the constructor.
			name = defaultName;
		}
		// The slot index selects a fixed preset id, so each slot maps to at most one group.
		String uuid = AtGroupManager.presetGroupIds[index];
		if (AtGroupManager.getGroupById(owner, uuid)
				== null) {
			Atgroup group = new Atgroup(uuid,
					name);
			for (UserWithPinYinHeaderChar user : users) {
				group.userPy.add(user);
			}
			AtGroupManager.addGroup(owner, group);

			int maxIdx = index;
			// The stored group count becomes index+1, but only up to 10. For example, index 2
			// stores 3, and index 10 is not stored.
			if (maxIdx + 1 <= 10) {
				CommonUtils.putConfigInt(owner, "pref_atgroup_number", maxIdx + 1);
			}
		}
		// atgroup已创建则忽略
		owner.finishWithResult();
	}

	@Override
	public void onCancel() {
		owner.finishWithResult();
	}
}
