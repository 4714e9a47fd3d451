/*
 * Turns scroll offsets of the expandable view into page events: when the offset lands exactly on a
 * page boundary, that page is prepared and the observer, if any, is told it is shown.
 */
package com.rennozo.ui.fling;

class ExpandableScrollListener implements ScrollListener {

	final ScrollPageExpandableView scrollView;

	ExpandableScrollListener(ScrollPageExpandableView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		int w = scrollView.getMeasuredWidth();

		// Before measurement the width is zero, so page 0 is prepared and reported instead.
		if (w == 0) {
			scrollView.preparePages(0);
			if (scrollView.observer != null) {
				PageView pageFrame = scrollView.pages.get(0);
				scrollView.observer.onPageShown(pageFrame);
			}
			return;
		}

		if (l % w == 0) {

			// prepare page view when new focused
			int page = l / w;
			int pageCount = scrollView.pages.size();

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
