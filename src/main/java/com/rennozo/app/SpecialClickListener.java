package com.rennozo.app;

import android.view.View;

/**
 * Click handler that calls startAddNotice on Special.
 */
class SpecialClickListener implements View.OnClickListener {

	final Special special;
	
	SpecialClickListener(final Special _special) {
		this.special = _special;
	}
	
	@Override
	public void onClick(View v) {
	    this.special.startAddNotice();
	}

}
