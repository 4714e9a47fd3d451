/*
 * Click handler for the member action menu's detail item: the fragment opens the selected user's
 * detail screen, then the menu is closed.
 */
package com.rennozo.followings;

import android.view.View;

import popup.action.menu.ActionDialog;

class MemberDetailListener implements View.OnClickListener
{
	final SpecialMemberFragment fragment;
	final ActionDialog menu;

	MemberDetailListener(SpecialMemberFragment fragment, ActionDialog menu)
	{
		this.fragment = fragment;
		this.menu = menu;
	}

	@Override
	public void onClick(View v)
	{
		fragment.openUserDetail();
		menu.dismiss();
	}
}
