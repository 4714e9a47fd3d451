/*
 * Every click on the attached view asks the held Atgroups to select page 1.
 */
package com.rennozo.app;

import android.view.View;

class AtgroupsClickListener implements View.OnClickListener {
	final Atgroups atgroups;
	
	AtgroupsClickListener(Atgroups atgroups) {
		this.atgroups = atgroups;
	}

	@Override
	public void onClick(View v) {
		atgroups.selectPage(1);
	}
}
