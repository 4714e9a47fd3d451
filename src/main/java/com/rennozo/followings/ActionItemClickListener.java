/*
 * Handles a tap on a share-menu item: the item's tag gives the command number, which is passed to
 * doShareCommand before the menu is dismissed.
 */
package com.rennozo.followings;

import android.view.View;

import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;

class ActionItemClickListener implements View.OnClickListener {
	final MessageListFragment fragment;

	ActionItemClickListener(MessageListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		VerticalQuickAction dialog = fragment.shareMenu;
		// A null shareMenu means no menu is open, so nothing runs or is dismissed.
		if (dialog == null)
			return;

		if (view != null) {
			Object o = view.getTag();
			if (o instanceof TagActionItem) {
				int tag = (Integer) ((TagActionItem) o).getTag();
				fragment.doShareCommand(tag);
			}
		}

		dialog.dismiss();
	}
}
