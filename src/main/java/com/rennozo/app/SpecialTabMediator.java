/*
 * Connects Special's tab strip to its pages. getFragmentBuilder lazily creates one
 * FolderFragmentPage per tab and caches it in Special.viewBuilders. onTabChanged stores the
 * selected page in Special.currentPage and shows the title bar's right button only on the first
 * two tabs.
 */
package com.rennozo.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.R;
import com.rennozo.data.Folder;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.PageFragmentSource;
import com.rennozo.util.Log;

import java.util.ArrayList;

class SpecialTabMediator extends TabViewMediator {

	final Special special;
	
	SpecialTabMediator(final Special _special, FragmentActivity activity, FrameLayout padding, ArrayList tagGroups, HorizontalScrollView hsv) {
		super(activity, padding, tagGroups, hsv);
		this.special = _special;
	}
	
    @Override
    protected PageFragmentSource getFragmentBuilder(int position) {
		FolderFragmentPage vb = null;
		// Positions outside 0 to tabCount - 1 return null. viewBuilders and folders must hold at
		// least tabCount entries.
		if (position >= 0 && position < this.special.tabCount) {
			vb = this.special.viewBuilders[position];
			// The first request for a tab builds it from the folder at that index; later requests
			// reuse the cached builder.
			if (vb == null) {
				vb = this.special.createViewBuilder((Folder) this.special.folders.get(position), position);
				this.special.viewBuilders[position] = vb;
			}
		}
		return vb;
	}
    
	@Override
	public void onTabChanged() {
	    this.special.currentPage = this.getSelectedPage();
	    if(Log.D()) Log.d(this.special.logTag, "onTabChanged selectedPage=" + this.special.currentPage);
    	Button btnRight = (Button) this.special.findViewById(R.id.title_bar_right_button);
    	// For example, pages 0 and 1 show the button, and page 2 and above hide it.
    	if (this.special.currentPage < 2) {
    		btnRight.setVisibility(View.VISIBLE);
    	} else {
    		btnRight.setVisibility(View.GONE);
    	}
    }
    
}
