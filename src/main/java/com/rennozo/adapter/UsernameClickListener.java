/*
 * Opens the user detail screen for a fixed user id by forwarding each click to the comment
 * adapter.
 */
package com.rennozo.adapter;

import android.view.View;

class UsernameClickListener implements View.OnClickListener
{
	final String userId;

	final CommentAdapter owner;

	UsernameClickListener(CommentAdapter commentAdapter, String userId)
	{
		this.owner = commentAdapter;
		this.userId = userId;
	}

	@Override
	public void onClick(View v)
	{
		owner.startUserDetail(userId);
	}
}
