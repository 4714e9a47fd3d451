/*
 * When a page frame gains focus, the simple scroll page view's jumpToPage is called with that
 * frame's page number. Focus loss is ignored.
 */
package com.rennozo.ui.fling;

import android.view.View;

import com.rennozo.util.Log;

class SimpleFocusListener implements View.OnFocusChangeListener {

	final ScrollPageSimpleView scrollView;

	SimpleFocusListener(ScrollPageSimpleView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (Log.D()) {
			Log.d(ScrollPageSimpleView.logTag, "onFocusChange hasFocus="
					+ hasFocus);
		}

		if (hasFocus) {
			PageView pageFrame = (PageView) v;
			int pageNumber = pageFrame.getPageNumber();
			scrollView.jumpToPage(pageNumber);
		}
	}

}
