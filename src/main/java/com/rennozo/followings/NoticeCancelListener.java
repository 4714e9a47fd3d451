/*
 * Click handler for the notice menu's cancel item: the notice fragment drops its selected notice,
 * then the menu is closed.
 */
package com.rennozo.followings;

import android.view.View;

import popup.action.menu.ActionDialog;

class NoticeCancelListener implements View.OnClickListener
{
	final SpecialNoticeFragment fragment;
	final ActionDialog menu;

	NoticeCancelListener(SpecialNoticeFragment fragment, ActionDialog menu)
	{
		this.fragment = fragment;
		this.menu = menu;
	}

	@Override
	public void onClick(View v)
	{
		fragment.cancelNotice();
		menu.dismiss();
	}
}
