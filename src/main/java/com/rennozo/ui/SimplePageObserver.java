/*
 * Page event observer for SimpleViewMediator. When a shown page is a different PageView object
 * from the mediator's current selection, it stores that page and calls onPageChanged. Showing the
 * same object again does nothing.
 */
package com.rennozo.ui;

import com.rennozo.ui.fling.PageEventObserver;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.Log;

class SimplePageObserver implements PageEventObserver{
	final SimpleViewMediator mediator;
	
	SimplePageObserver(SimpleViewMediator mediator){
		this.mediator=mediator;
	}
	
	@Override
	public void onPageShown(PageView pageHolder) {
		if(Log.D())Log.d(SimpleViewMediator.TAG, "onPageShown id="+pageHolder.pageKey);
		if(mediator.currentSelected!=pageHolder){
			mediator.currentSelected=pageHolder;
			mediator.onPageChanged(pageHolder);
		}
	}
}
