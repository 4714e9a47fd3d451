/*
 * Builds the page fragments for the Special screen's folder tabs. FolderFragmentPage supplies the
 * folder and page number, and createFragment picks a fragment class by folder type and creates it
 * with newInstance. In this class, special is used only for its log tag.
 */
package com.rennozo.app;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.rennozo.data.Folder;
import com.rennozo.followings.NoticeFolderFragment;
import com.rennozo.followings.SpecialMemberFragment;
import com.rennozo.followings.SpecialNoticeFragment;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.util.Log;

class SpecialPageBuilder extends FolderFragmentPage {
    
	final Special special;
	
	SpecialPageBuilder(final Special _special, final Context _context, final Folder _folder, final int _page) {
		// The superclass receives context, folder and page. special is assigned after the super
		// call, which Java requires to come first.
		super(_context, _folder, _page);
		this.special = _special;
	}

    @Override
    protected Fragment createFragment(Folder folder, int pageNum) {
        if(Log.D()) Log.d(this.special.logTag, "createFragment pageNum=" + pageNum);
        Fragment fragment = null;
		// Folder type picks the fragment: 201 (users) gives SpecialMemberFragment, 202 gives
		// NoticeFolderFragment, and 203 (keywords) and any unknown type give
		// SpecialNoticeFragment; pageNum is passed through unchanged.
		switch (folder.type) {
			case 201:
				fragment = SpecialMemberFragment.newInstance(pageNum);
				break;
	        case 202:
	            fragment = NoticeFolderFragment.newInstance(pageNum);
	            break;
	        case 203:
	            fragment = SpecialNoticeFragment.newInstance(pageNum);
	            break;
	        default:
	            fragment = SpecialNoticeFragment.newInstance(pageNum);
	            break;
        }
        return fragment;
    }

}
