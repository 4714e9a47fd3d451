/*
 * Handles a tap on a quick-action item: it reads the Integer inside the view's TagActionItem tag
 * and passes it to Search.doFloatCommand. After that it dismisses the popup.
 */
package com.rennozo.app;

import android.view.View;

import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;

class ActionItemClickListener implements View.OnClickListener {

	final Search search;
	
	ActionItemClickListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onClick(View v) {
		final VerticalQuickAction qa = this.search.quickAction;
		if(null != qa) {
			if(null != v) {
				final Object tag = v.getTag();
				if(tag instanceof TagActionItem) {
					final TagActionItem actionItem = (TagActionItem)tag;
					final int actionId = ((Integer)actionItem.getTag()).intValue();
					this.search.doFloatCommand(actionId);
				}
			}
			// The popup is dismissed on any tap while it is open, even when the view has no action
			// tag.
			qa.dismiss();
		}
	}
}
