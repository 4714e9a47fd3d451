/*
 * Page provider that fills each requested page through the mediator's buildPage, and always
 * reports success.
 */
package com.rennozo.ui;

import com.rennozo.ui.fling.PageProvider;
import com.rennozo.ui.fling.PageView;

class TabPageProvider implements PageProvider{
	final TabViewMediator mediator; 

	TabPageProvider(TabViewMediator mediator) {
		super();
		this.mediator = mediator;
	}

	@Override
	public boolean fillPage(PageView pageHolder) {
		mediator.buildPage(pageHolder);
		return true;
	}
	
}
