/*
 * Base page source that builds its fragment from a folder and a position given at construction.
 */
package com.rennozo.ui.builder;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rennozo.data.Folder;
import com.rennozo.ui.fling.PageFragmentSource;

public abstract class FolderFragmentPage extends PageFragmentSource {
	private Folder folder;
	private int	   position;
	
	public FolderFragmentPage(Context context, Folder folder, int position) {
		super(context);
		
		this.folder   = folder;
		this.position = position;
	}

	@Override
	public Fragment provideFragment() {
		// A new fragment is made on each call through the subclass's createFragment, and it is
		// stored in the inherited fragment field before being returned.
		fragment = createFragment(folder, position);
		return fragment;
	}

	@Override
	protected boolean isCacheDisabled() {
		// Returns false, so this page is not marked as cache-disabled.
		return false;
	}

	/** 创建片段对象 */
	protected abstract Fragment createFragment(Folder folder, int position);
}
