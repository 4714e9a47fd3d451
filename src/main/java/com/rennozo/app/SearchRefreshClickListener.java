/*
 * Reruns the current search by calling Search.performSearch(true) when the refresh view is
 * clicked.
 */
package com.rennozo.app;

import android.view.View;

class SearchRefreshClickListener implements View.OnClickListener {

	final Search search;
	
	SearchRefreshClickListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onClick(View v) {
		this.search.performSearch(true);
	}

}
