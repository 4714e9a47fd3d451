/*
 * Narrows the mention suggestions to the name typed after the last "@", and rebuilds the owner's
 * list of "@" segments from the text. The filtering runs only while the owner's current page is 1,
 * through the current fragment's user adapter.
 */
package com.rennozo.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;

import com.rennozo.followings.AtgroupFragment;

class AtSuggestWatcher implements TextWatcher {

	final Atgroups owner;
	
	AtSuggestWatcher(Atgroups owner) {
		this.owner = owner;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (owner.currentPage == 1) {
			String text = s.toString();
			
			// With no "@", lastIndexOf gives -1, so the whole text is used. For example, "hi @bo "
			// becomes "bo".
			text = text.substring(text.lastIndexOf("@")+1).trim();
			AtgroupFragment frag = owner.getCurrentFragment();
			// No fragment means no filtering for this change.
			if (frag != null) {
				Filter filter = frag.getUserAdapter().getFilter();
				filter.filter(text);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// This runs before the edit, so the segments come from the old text. For example, "a@b@b"
		// gives "a", "b" and "b", and the duplicate is dropped below.
		String[] result = s.toString().split("@");
		if (result != null && result.length > 0) {
			// The list is emptied and refilled, so it always reflects only the latest text.
			owner.atgroupNames.clear();
			for (int i = 0; i < result.length; i++) {
				String name = result[i];
				if (!owner.atgroupNames.contains(name)) {
					owner.atgroupNames.add(name);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
