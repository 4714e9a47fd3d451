/*
 * Runs the share command for a tapped quick action item and then closes the share menu.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;

class QuickActionItemClickListener implements View.OnClickListener {
	final MessageRowFiller owner;
	QuickActionItemClickListener(MessageRowFiller filler) {
		owner = filler;
	}
	@Override
	public void onClick(View v) {
		VerticalQuickAction quickAction = owner.shareMenu;
		// With no open menu the click is ignored; otherwise the menu is dismissed even when the
		// view carries no action item tag.
		if (quickAction != null) {
			if (v != null) {
				Object tagObj = v.getTag();
				if (tagObj instanceof TagActionItem) {
					TagActionItem item = (TagActionItem) tagObj;
					// The item's tag must be an Integer command code.
					int tag = (Integer) item.getTag();
					owner.runShareCommand(tag);
				}
			}
			quickAction.dismiss();

		}
	}
	
}
