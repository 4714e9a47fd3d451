/*
 * Switches Search to user mode. It sets userSelect and updates the mode buttons before
 * performSearch(false) runs in that mode.
 */
package com.rennozo.app;

import android.view.View;

class SearchUsersModeClickListener implements View.OnClickListener {

	final Search search;
	
	SearchUsersModeClickListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onClick(View v) {
		this.search.userSelect = true;
		this.search.updateModeButtons();
		this.search.performSearch(false);
	}

}
