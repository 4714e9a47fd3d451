/*
 * Supplies the Atgroups screen's page fragments to the FolderFragmentPage base, which holds the
 * context, folder and page count given to the constructor.
 */
package com.rennozo.app;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rennozo.data.Folder;
import com.rennozo.followings.AtgroupFragment;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.util.Log;

/**
 * Builds one fragment per page from its page number alone.
 */
class AtgroupsFragmentBuilder extends FolderFragmentPage {

	final Atgroups atgroups;

	AtgroupsFragmentBuilder(Atgroups atgroups, Context context, Folder folder,
			int count) {
		super(context, folder, count);
		this.atgroups = atgroups;
	}

	@Override
	protected Fragment createFragment(Folder folder, int pageNum) {
		if (Log.D()) {
			Log.d(atgroups.logTag, "createFragment pageNum=" + pageNum);
		}
		// The folder argument is unused, so for any folder the same pageNum yields an equivalent
		// AtgroupFragment.
		return AtgroupFragment.newInstance(pageNum);
	}
}
