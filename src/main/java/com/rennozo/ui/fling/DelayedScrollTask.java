/*
 * Waits until the expandable view's content stops animating, reposting itself with a delay of 30
 * on each check, then moves to the target page.
 */
package com.rennozo.ui.fling;

class DelayedScrollTask implements Runnable {
	final ScrollPageExpandableView expandableView;
	final int targetPage;		
	
	DelayedScrollTask(ScrollPageExpandableView expandableView, int targetPage) {
		this.expandableView = expandableView;
		this.targetPage = targetPage;
	}

	@Override
	public void run() {
		if(expandableView.content.isAnimating()){
			expandableView.content.postDelayed(this, 30);
		}else{
			expandableView.goToPage(targetPage);
		}
	}
}
