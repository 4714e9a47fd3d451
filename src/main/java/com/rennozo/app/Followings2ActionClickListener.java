/*
 * Click handler that refreshes the page shown on the Followings2 screen.
 */
package com.rennozo.app;

import android.view.View;

class Followings2ActionClickListener implements View.OnClickListener {
	final Followings2 followings;
	
	Followings2ActionClickListener(Followings2 followings) {
		this.followings = followings;
	}
	
	@Override
	public void onClick(View v) {
		followings.refreshPage();
	}
}
