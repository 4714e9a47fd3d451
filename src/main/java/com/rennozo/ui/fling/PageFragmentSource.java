/*
 * Base for objects that supply a page's fragment and cache it between attachments. Subclasses
 * decide how a fragment is provided and whether the cache is used.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class PageFragmentSource {
	protected Fragment fragment;
	protected Context context;

	public  PageFragmentSource(Context context){
		this.context=context;
	}

	/**
	 * Fallback that attachFragment uses when nothing else was found; it returns null unless
	 * overridden.
	 */
	public Fragment createFragment() {
		return null;
	}
	
	
	public abstract Fragment provideFragment();

	public Fragment getFragment() {
		return isCacheDisabled() ? null : fragment;
	}
	
	protected abstract boolean isCacheDisabled();

	public void setFragment(Fragment f) {
		this.fragment = f;
	}

	public void onAttached(boolean fromCache) {
	}
}
