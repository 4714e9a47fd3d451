/*
 * Page builder for the NoticesAddTo tabs. Each folder page gets a NoticesFragment created when the
 * base class asks for one.
 */
package com.rennozo.app;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rennozo.data.Folder;
import com.rennozo.followings.NoticesFragment;
import com.rennozo.ui.builder.FolderFragmentPage;

class NoticesAddToPageBuilder extends FolderFragmentPage {

    final NoticesAddTo addTo;

    NoticesAddToPageBuilder(NoticesAddTo addTo, Context context, Folder folder, int position) {
        super(context, folder, position);
        this.addTo = addTo;
    }

    @Override
    protected Fragment createFragment(Folder folder, int position) {
        // Only the page position is passed to the fragment.
        return NoticesFragment.newInstance(position);
    }
}
