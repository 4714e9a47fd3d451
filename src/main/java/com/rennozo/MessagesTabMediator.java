/*
 * Connects the Messages tab strip to its pages and to the state Messages shares. It hands out a
 * folder page builder for each position and creates each one lazily. On a tab change it writes the
 * selected page and folder back into Messages, then adjusts the read flag icon and command panel.
 */
package com.rennozo;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.data.Folder;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.PageFragmentSource;
import com.rennozo.util.Log;

import java.util.ArrayList;

class MessagesTabMediator extends TabViewMediator {
	final Messages messages;
	
	MessagesTabMediator(Messages messages, FragmentActivity activity, FrameLayout contentFrame, ArrayList tabs, HorizontalScrollView tabArea) {
		super(activity, contentFrame, tabs, tabArea);
		this.messages = messages;
	}
	
	/**
	 * A builder is created only on the first request for a position, then cached in
	 * messages.pageBuilders. A position outside 0 to pageCount-1 returns null. For example, with
	 * pageCount 4, position 2 builds once and then reuses slot 2, while position 4 gives null.
	 */
	@Override
	protected PageFragmentSource getFragmentBuilder(int position) {
		FolderFragmentPage builder;
		if (position >= 0 && position < this.messages.pageCount) {
			builder = this.messages.pageBuilders[position];
			Folder folder = (Folder) this.messages.folders.get(position);
			if (builder == null) {
				builder = this.messages.createPageBuilder(folder, position);
				this.messages.pageBuilders[position] = builder;
			}
		} else {
			builder = null;
		}
		return builder;
	}
	
	@Override
	public void onTabChanged() {
		int selectedPage = this.getSelectedPage();
		if (Log.D()) {
			Log.d(this.messages.logTag, "onTabChanged selectedPage=" + selectedPage);
		}
		
		// currentPage is written even when out of range, for example -1; the block below is then
		// skipped, so currentFolder and both views keep their old state.
		this.messages.currentPage = this.getSelectedPage();
		
		if (Log.D()) {
			Log.d(this.messages.logTag, "TabViewMediator onTabChanged selectedPage=" + this.messages.currentPage);
		}
		
		if (this.messages.currentPage >= 0 && this.messages.currentPage < this.messages.pageCount) { 
			this.messages.currentFolder = (Folder) this.messages.folders.get(this.messages.currentPage);
		
			// Only folders of type 1 show the read flag icon.
			if (this.messages.currentFolder.type == 1) {
				this.messages.readFlagIcon.setVisibility(View.VISIBLE);
			} else {
				this.messages.readFlagIcon.setVisibility(View.GONE);
			}
			
			// Type 11 always hides the command panel. Other types show it only outside full
			// screen, and in full screen its visibility is left unchanged.
			if (this.messages.currentFolder.type == 11) {
				this.messages.cmdPanel.setVisibility(View.GONE);
			} else if (!this.messages.fullScreen) {
				this.messages.cmdPanel.setVisibility(View.VISIBLE);
			}
			
			this.messages.refreshPageState();
		}
	}
}
