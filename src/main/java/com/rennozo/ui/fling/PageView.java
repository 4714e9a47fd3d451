/*
 * Page frame with a fixed size set from outside. setSize stores the size, and onMeasure always
 * reports that size while measuring the children at that exact size only when something changed: a
 * new size, a replaced or removed first child, or a child asking for layout. It also reports every
 * touch event to its parent as handled.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PageView extends FrameLayout {

	public String pageKey;
	private int width;
	private int height;
	private boolean needsMeasure;
	private int pageNumber;
	private View firstChild;

	public PageView(Context context) {
		super(context);
	}

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The children's result is ignored, so returning true keeps the whole gesture coming to
		// this page.
		super.dispatchTouchEvent(event);
		return true;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setSize(int width, int height) {
		// An unchanged size leaves needsMeasure alone, so repeated passes at the same size skip
		// re-measuring the children.
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			needsMeasure = true;
		}
	}

	public void requestMeasure() {
		needsMeasure = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Re-measure when the size changed, the content view was replaced or the content asked
		// for a new layout (a list whose data changed); a child that is not measured is not laid
		// out again either.
		if (needsMeasure || (getChildCount() == 0 && firstChild != null)
				|| firstChild != getChildAt(0) || (firstChild != null && firstChild.isLayoutRequested())) {
			// The parent's specs are replaced by the stored size with EXACTLY mode.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			needsMeasure = false;
			if (getChildCount() > 0) {
				firstChild = getChildAt(0);
			} else {
				firstChild = null;
			}
		}
		setMeasuredDimension(width, height);
	}
}
