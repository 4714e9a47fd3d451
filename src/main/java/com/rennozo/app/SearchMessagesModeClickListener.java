/*
 * Switches Search to message mode. It clears userSelect and updates the mode buttons before
 * calling performSearch(false), so the search runs in the new mode.
 */
package com.rennozo.app;

import android.view.View;

class SearchMessagesModeClickListener implements View.OnClickListener {

	final Search search;
	
	SearchMessagesModeClickListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onClick(View v) {
		this.search.userSelect = false;
		this.search.updateModeButtons();
		this.search.performSearch(false);
	}

}
