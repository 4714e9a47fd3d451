/*
 * Callback that receives the new and previous scroll offsets after a scroll change.
 */
package com.rennozo.ui.fling;

public interface ScrollListener {

	void onScrollChanged(int scrollX, int scrollY, int oldScrollX,
			int oldScrollY);

}
