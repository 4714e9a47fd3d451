/*
 * Connects the NoticesAddTo tab strip to its pages. Page builders are created on first request for
 * each position and cached in addTo.viewBuilders. Tab changes are copied into addTo.selectedPage.
 */
package com.rennozo.app;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.data.Folder;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.PageFragmentSource;
import com.rennozo.util.Log;

import java.util.ArrayList;

class NoticesAddToTabMediator extends TabViewMediator {

    final NoticesAddTo addTo;

    NoticesAddToTabMediator(NoticesAddTo addTo, FragmentActivity activity, FrameLayout frameLayout,
                            ArrayList pageViews, HorizontalScrollView hsv) {
        super(activity, frameLayout, pageViews, hsv);
        this.addTo = addTo;
    }

    @Override
    protected PageFragmentSource getFragmentBuilder(int position) {
        FolderFragmentPage builder = null;
        // Positions outside 0 to tabCount-1 return null. This relies on viewBuilders and folders
        // having at least tabCount entries.
        if (position >= 0 && position < addTo.tabCount) {
            builder = addTo.viewBuilders[position];
            if (builder == null) {
                // The first request for a position builds the page from the folder at that index.
                // Later requests reuse the cached builder.
                builder = addTo.createTabBuilder((Folder) addTo.folders.get(position), position);
                addTo.viewBuilders[position] = builder;
            }
        }
        return builder;
    }

    @Override
    public void onTabChanged() {
        // Stores the selected page on addTo before calling hideCurrentEmptyView.
        addTo.selectedPage = getSelectedPage();
        if (Log.D()) {
            Log.d(addTo.logTag, "onTabChanged selectedPage=" + addTo.selectedPage);
        }
        addTo.hideCurrentEmptyView();
    }
}
