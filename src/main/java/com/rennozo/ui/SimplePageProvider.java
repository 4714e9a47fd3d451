/*
 * Page provider that fills each requested page by delegating to the mediator's buildPage, and
 * always reports success.
 */
package com.rennozo.ui;

import com.rennozo.ui.fling.PageProvider;
import com.rennozo.ui.fling.PageView;

class SimplePageProvider implements PageProvider{
	
	final SimpleViewMediator mediator;
	
	SimplePageProvider(SimpleViewMediator mediator){
		this.mediator=mediator;
	}
	
	@Override
	public boolean fillPage(PageView pageHolder) {
		mediator.buildPage(pageHolder);
		return true;
	}
	
}
