/*
 * Makes paging follow focus: when a page frame gains focus, the scroll page view jumps to that
 * page without animation. Losing focus does nothing.
 */
package com.rennozo.ui.fling;

import android.view.View;

import com.rennozo.util.Log;

class PageFocusListener implements View.OnFocusChangeListener {

	final ScrollPageView scrollView;

	PageFocusListener(ScrollPageView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (Log.D()) {
			Log.d(ScrollPageView.logTag, "onFocusChange hasFocus="
					+ hasFocus);
		}

		if (hasFocus) {
			// The cast holds because setTotalPages attaches this listener only to PageView frames.
			PageView pageFrame = (PageView) v;
			int pageNumber = pageFrame.getPageNumber();
			scrollView.jumpToPage(pageNumber);
		}
	}

}
