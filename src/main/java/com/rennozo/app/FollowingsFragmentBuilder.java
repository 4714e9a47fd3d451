/*
 * Page builder that keeps a Followings2 screen. The fragment for each page is a FollowingsFragment
 * made from the page's folder position, so position 2 gives FollowingsFragment.newInstance(2).
 */
package com.rennozo.app;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rennozo.data.Folder;
import com.rennozo.followings.FollowingsFragment;
import com.rennozo.ui.builder.FolderFragmentPage;

class FollowingsFragmentBuilder extends FolderFragmentPage {
	final Followings2 followings;
	
	FollowingsFragmentBuilder(Followings2 followings, Context context, Folder folder, int fpos) {
		super(context, folder, fpos);
		this.followings = followings;
	}
	
	@Override
	protected Fragment createFragment(Folder folder, int folderPosition) {
		Fragment f = FollowingsFragment.newInstance(folderPosition);
		return f;
	}
}
