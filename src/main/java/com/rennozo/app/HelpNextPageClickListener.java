package com.rennozo.app;

import android.view.View;

import com.rennozo.ui.fling.PageView;

class HelpNextPageClickListener implements View.OnClickListener {
	final Help help;
	
	HelpNextPageClickListener(Help help) {
		this.help = help;
	}
	
	// moves to the next help page, or closes help after the last one
	@Override
	public void onClick(View v) {
		PageView tv = help.mediator.getSelectedPageView();
		if (tv != null) {
			int nextPage = tv.getPageNumber() + 1;
			// From page 2 or higher the click finishes help. With no selected page it does
			// nothing.
			if (nextPage < 3) {
				help.mediator.flingToNext();
			} else {
				help.finish();
			}
		}
	}
}
