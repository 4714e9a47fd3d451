/*
 * Callback told which page view has just come into view.
 */
package com.rennozo.ui.fling;

public interface PageEventObserver {

	void onPageShown(PageView widget);

}
