/*
 * Reports pages coming into view for ScrollPageView: on each scroll change whose offset is a whole
 * multiple of the view width, the matching page is filled if empty and the observer is notified.
 */
package com.rennozo.ui.fling;

class PageScrollListener implements ScrollListener {
	final ScrollPageView scrollView;

	PageScrollListener(ScrollPageView w) {
		this.scrollView = w;
	}


	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		int w = scrollView.getMeasuredWidth();

		if (w == 0) {
			scrollView.preparePage(0);
			if (scrollView.pageEventObserver != null) {
				PageView pageFrame = scrollView.pages.get(0);
				scrollView.pageEventObserver.onPageShown(pageFrame);
			}
			return;
		}

		// For example, width 480 and offset 960 give page 2, while offset 1000 is mid-scroll and
		// ignored.
		if (l % w == 0) {
			
			// prepare page view when new focused
			int page = l / w;
			int pageCount = scrollView.pages.size();
			
			if (page >=pageCount) {
				if (pageCount<=0)
					return;
				page=scrollView.pages.size()-1;
			}
			
			scrollView.preparePage(page);

			if (scrollView.pageEventObserver != null) {
				PageView pageFrame = scrollView.pages.get(page);
				scrollView.pageEventObserver.onPageShown(pageFrame);
			}
		}
	}

}
