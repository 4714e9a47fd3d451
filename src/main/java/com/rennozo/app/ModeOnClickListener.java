package com.rennozo.app;

import android.view.View;

class ModeOnClickListener implements View.OnClickListener {

	final Search search;
	
	ModeOnClickListener(final Search _search) {
		this.search = _search;
	}
	
	@Override
	public void onClick(View v) {
		// userSelect true means LoadUsersTask, not LoadMsgIdsTask, applies its results.
		this.search.userSelect = true;
		this.search.updateModeButtons();
		this.search.performSearch(false);
	}

}
