/*
 * Page observer for TabViewMediator. It moves the selected state to the tab of the shown page and
 * reports onTabChanged only when the page number actually changes. It then scrolls the tab strip
 * so the shown tab is centered.
 */
package com.rennozo.ui;

import com.rennozo.ui.fling.PageEventObserver;
import com.rennozo.ui.fling.PageView;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.Log;

class TabPageObserver implements PageEventObserver{
	final TabViewMediator mediator; 

	TabPageObserver(TabViewMediator mediator) {
		super();
		this.mediator = mediator;
	}

	@Override
	public void onPageShown(PageView pageHolder) {
		final int pageNum=pageHolder.getPageNumber();
		if(Log.D())Log.d(TabViewMediator.TAG, "onPageShown pageNumber="+pageNum);
		
		// A negative selection means no tab is selected yet, for example after refreshCurrentPage
		// resets it to -1.
		if(mediator.currentSelected>=0)mediator.tabs.get(mediator.currentSelected).setSelected(false);

		final Tab tab=mediator.tabs.get(pageNum);
		tab.setSelected(true);
		
		// Reselecting the already current page updates the tab state but does not call
		// onTabChanged.
		if(mediator.currentSelected!=pageNum){
			mediator.currentSelected=pageNum;
			mediator.onTabChanged();
		}

		// getTabMovement gives the visible center minus the tab center. For example, scrollX 0,
		// width 400 and a tab spanning 500 to 600 give 200 - 550 = -350, so the strip scrolls 350
		// to the right.
		int move=mediator.getTabMovement(tab);
		mediator.scroll.smoothScrollBy(-move, 0);
	}
}
