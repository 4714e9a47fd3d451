/*
 * Closes the Atgroups activity by calling finish when the attached view is clicked.
 */
package com.rennozo.app;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {

	final Atgroups atgroups;
	
	FinishOnClickListener(Atgroups _atgroups) {
		this.atgroups = _atgroups;
	}
	
	@Override
	public void onClick(View v) {
		atgroups.finish();
	}

}
