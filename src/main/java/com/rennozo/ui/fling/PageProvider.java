/*
 * Supplies content for an empty page view when that page is first prepared.
 */
package com.rennozo.ui.fling;

public interface PageProvider {
	boolean fillPage(PageView pageView);
}
