/*
 * Click handler for tab headers. It casts the clicked view to Tab and jumps the mediator's page
 * container to that tab's index, so it must be set only on Tab views.
 */
package com.rennozo.ui;

import android.view.View;

import com.rennozo.ui.fling.Tab;

class TabClickListener implements View.OnClickListener{
	final TabViewMediator mediator;
	
	TabClickListener(TabViewMediator mediator){
		this.mediator=mediator;
	}

	@Override
	public void onClick(View v) {
		final Tab tab=(Tab)v;
		
		mediator.viewsContainer.jumpToPage(tab.getIndex());
	}
	
}
