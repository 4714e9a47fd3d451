/*
 * Starts a refresh of the owner's followers list on click.
 */
package com.rennozo.app;

import android.view.View;

class FollowersClickListener implements View.OnClickListener {

	final Followers owner;
	
	FollowersClickListener(Followers owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.startRefresh();
	}
}
