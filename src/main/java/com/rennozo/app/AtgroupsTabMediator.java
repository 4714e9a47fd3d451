/*
 * Connects the tab view to an Atgroups screen. The base mediator asks it for the page source of a
 * tab index, and it records tab switches in atgroups.currentPage. Page builders are stored in the
 * Atgroups object's pageContents array, so they are shared with that screen and reused on later
 * switches.
 */
package com.rennozo.app;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.data.Folder;
import com.rennozo.ui.fling.Tab;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.PageFragmentSource;
import com.rennozo.util.Log;

import java.util.ArrayList;

class AtgroupsTabMediator extends TabViewMediator
{
	final Atgroups atgroups;
	
	AtgroupsTabMediator(Atgroups atgroups,
			FragmentActivity host,
			FrameLayout mContentRoot,
			ArrayList<Tab> mFolderList,
			HorizontalScrollView mTabScroll) {
		super(host, mContentRoot, mFolderList, mTabScroll);
		this.atgroups = atgroups;
	}

	// pages are created lazily and cached
	@Override
	protected PageFragmentSource getFragmentBuilder(int page) {
		FolderFragmentPage builder = null;
		// Indexes outside 0 to tabCount minus one return null and never touch the array; with
		// tabCount 3, page 3 returns null.
		if (page >= 0 && page < atgroups.tabCount) {
			builder = atgroups.pageContents[page];
			if (builder == null) {
				Folder folder = atgroups.folders.get(page);
				builder = atgroups.createPage(folder, page);
				atgroups.pageContents[page] = builder;
			}
		}
		return builder;
	}

	@Override
	public void onTabChanged() {
		atgroups.currentPage = getSelectedPage();
		if (Log.D()) {
			Log.d(atgroups.logTag, "onTabChanged selectedPage=" + atgroups.currentPage);
		}
	}
}
