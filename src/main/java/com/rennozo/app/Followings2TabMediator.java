/*
 * Connects the tab view to a Followings2 screen. It hands out per-tab page builders from the
 * screen's viewBuilders array, making each one on first request. It stores the selected tab in
 * followings.pageNum and then asks the screen to update.
 */
package com.rennozo.app;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.data.Folder;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.Tab;
import com.rennozo.ui.fling.PageFragmentSource;
import com.rennozo.util.Log;

import java.util.ArrayList;

class Followings2TabMediator extends TabViewMediator
{
	final Followings2 followings;
	
	Followings2TabMediator(Followings2 followings,
			FragmentActivity host,
			FrameLayout mContentRoot,
			ArrayList<Tab> mFolderList,
			HorizontalScrollView mTabScroll) {
		super(host, mContentRoot, mFolderList, mTabScroll);
		this.followings = followings;
	}

	// pages are created lazily and cached
	@Override
	protected PageFragmentSource getFragmentBuilder(int page) {
		FolderFragmentPage builder = null;
		// Indexes outside 0 to tabCount minus one return null; with tabCount 4, page 4 or page -1
		// returns null.
		if (page >= 0 && page < followings.tabCount) {
			builder = followings.viewBuilders[page];
			if (builder == null) {
				Folder folder = followings.folders.get(page);
				builder = followings.createViewBuilder(folder, page);
				followings.viewBuilders[page] = builder;
			}
		}
		return builder;
	}

	@Override
	public void onTabChanged() {
		followings.pageNum = getSelectedPage();
		if (Log.D()) {
			Log.d(followings.logTag, "onTabChanged selectedPage=" + followings.pageNum);
		}
		
		// pageNum is stored before updateCurrentPage is called, so the screen already holds the
		// new selection then.
		followings.updateCurrentPage();
	}
}
