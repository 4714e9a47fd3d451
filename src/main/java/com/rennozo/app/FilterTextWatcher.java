package com.rennozo.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.rennozo.followings.FollowingsFragment;

/**
 * Filters the current page's followings by the typed text (name, pinyin or initials).
 */
class FilterTextWatcher implements TextWatcher {

	final Followings2 followings;

	FilterTextWatcher(Followings2 followings) {
		this.followings = followings;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		FollowingsFragment page = followings.getCurrentFragment();
		if (page != null && page.getUserListAdapter() != null) {
			page.getUserListAdapter().getFilter().filter(s.toString().trim());
			// the footer is hidden while a filter is set
			page.updateViews();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
