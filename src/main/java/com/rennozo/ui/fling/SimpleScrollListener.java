/*
 * Page reporting for the simple scroll page view, based on page boundaries: each page-aligned
 * offset prepares that page and notifies the observer, if one is set.
 */
package com.rennozo.ui.fling;

class SimpleScrollListener implements ScrollListener {

	final ScrollPageSimpleView scrollView;

	SimpleScrollListener(ScrollPageSimpleView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		int measuredWidth = scrollView.getMeasuredWidth();

		// A width of zero means the view is not yet measured, so page 0 is used.
		if (measuredWidth == 0) {
			scrollView.preparePages(0);
			if (scrollView.observer != null) {
				PageView pageFrame = scrollView.pages.get(0);
				scrollView.observer.onPageShown(pageFrame);
			}
			return;
		}

		if (l % measuredWidth == 0) {

			// prepare page view when new focused
			int page = l / measuredWidth;
			int pageCount = scrollView.pages.size();

			// An offset past the last page is clamped to it; with no pages nothing happens.
			if (page >= pageCount) {
				if (pageCount <= 0) {
					return;
				}
				page = scrollView.pages.size() - 1;
			}

			scrollView.preparePages(page);

			if (scrollView.observer != null) {
				PageView pageFrame = scrollView.pages.get(page);
				scrollView.observer.onPageShown(pageFrame);
			}
		}
	}

}
