/*
 * Narrows the user list on NoticesAddTo's current page each time the search text changes.
 */
package com.rennozo.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.rennozo.followings.NoticesFragment;

/**
 * Filters the current page's users by the typed text (name, pinyin or initials).
 */
class NoticesAddToFilterWatcher implements TextWatcher {

	final NoticesAddTo addTo;

	NoticesAddToFilterWatcher(NoticesAddTo addTo) {
		this.addTo = addTo;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		NoticesFragment page = addTo.getCurrentFragment();
		// With no current page or no adapter yet, the keystroke is dropped instead of failing.
		if (page != null && page.getNoticesAdapter() != null) {
			// Surrounding spaces are trimmed, so " an " filters as "an"; Android's Filter runs the
			// matching off the UI thread.
			page.getNoticesAdapter().getFilter().filter(s.toString().trim());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Only onTextChanged acts; both other hooks are empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}
}
