/*
 * Horizontal pager that shows one page per view width inside a FlingableLinearLayout strip, with
 * each page identified by a string key. setPages or updatePages build the PageView list, and
 * onMeasure sizes every page to this view and the strip to their combined width. The provider
 * fills pages lazily, so only pages near the current one keep their content. Touch events pass
 * through; on release the pager picks a target page from the strip's fling direction or from the
 * nearest page and animates there. currentPage, pendingPage and initialLayout carry the position
 * across calls made before the view has a width.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rennozo.R;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import java.util.ArrayList;

public class ScrollPageExpandableView extends FrameLayout {
	private static final String logTag = "RennoZo."
			+ ScrollPageExpandableView.class.getSimpleName();

	/**
	 * Kept in the same order as the strip's children; updatePages keeps the two in step by index.
	 */
	final ArrayList<PageView> pages = new ArrayList<PageView>();
	FlingableLinearLayout content;
	PageEventObserver observer;

	private int currentPage;
	private PageProvider provider;
	private boolean initialLayout = true;
	private int pendingPage;
	private ScrollListener scrollListener;

	public ScrollPageExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageView getPage(int i) {
		return pages.get(i);
	}

	public int getPageCount() {
		return pages.size();
	}

	@Override
	protected void onFinishInflate() {
		content = (FlingableLinearLayout) findViewById(R.id.ContentLinearLayout);
		content.setAlwaysDrawnWithCacheEnabled(true);
		content.setAnimationCacheEnabled(true);
		scrollListener = new ExpandableScrollListener(this);
		content.setOnScrollListener(scrollListener);
	}

	final void preparePages(int curPageIndex) {
		if (Log.D()) {
			Log.d(logTag, "preparePage curPage=" + curPageIndex);
		}
		// Pages whose content was removed keep their slot and are refilled here when needed.
		if (pages.get(curPageIndex).getChildCount() == 0) {
			PageView pv = pages.get(curPageIndex);
			provider.fillPage(pv);
		}
		int prevIndex = curPageIndex - 1;
		int nextIndex = curPageIndex + 1;
		if (prevIndex >= 0) {
			if (pages.get(prevIndex).getChildCount() == 0) {
				PageView pv = pages.get(prevIndex);
				provider.fillPage(pv);

				// After the previous page is filled, the page two ahead is emptied: moving from
				// page 5 to page 4 fills page 3 and empties page 6. removePage ignores indexes out
				// of range.
				int removeIndex = nextIndex + 1;
				removePage(removeIndex);
			}
		}
		if (nextIndex < pages.size()) {
			if (pages.get(nextIndex).getChildCount() == 0) {
				PageView pv = pages.get(nextIndex);
				provider.fillPage(pv);

				// Mirror case: moving from page 4 to page 5 fills page 6 and empties page 3.
				int removeIndex = prevIndex - 1;
				removePage(removeIndex);
			}
		}
		requestLayout();
	}

	public void removePage(int pageIndex) {
		if (Log.D()) {
			Log.d(logTag, "removePage pageNumber=" + pageIndex);
		}
		if (pageIndex >= 0 && pageIndex < pages.size()) {
			PageView pv = pages.get(pageIndex);
			// Images are released before the views are dropped; the PageView stays in pages, so
			// its empty child count later marks it for refill.
			ImageUtils.recycleViewTree(pv);
			pv.removeAllViews();
			pv.setTag(null);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = false;
		// Only watches the release and never intercepts, so the children and the strip still
		// receive every event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int scrollX = content.getScrollX();
			FlingDirection direction = content.getFlingDirection();
			if (direction == FlingDirection.NONE) {
				snapToPage(scrollX);
			} else {
				int pageNumber;
				// A leftward fling moves to the following page. With width 1000 and scrollX 2400,
				// LEFT gives 3, or -1 when there are only 3 pages, which leaves the strip where it
				// is; RIGHT gives 2399 / 1000 = 2.
				if (direction == FlingDirection.LEFT) {
					pageNumber = pageAfter(scrollX);
				} else {
					pageNumber = pageBefore(scrollX);
				}
				if (pageNumber >= 0) {
					goToPage(pageNumber);
				}
			}
		}
		return intercepted;
	}

	final void goToPage(int pageIndex) {
		currentPage = pageIndex;
		int pageWidth = getMeasuredWidth();
		int newScrollX = pageWidth * pageIndex;
		content.startScrollTo(newScrollX);
	}

	private int pageBefore(int scrollX) {
		// Subtracting 1 keeps an exact page start from counting as its own page: 3000 gives 2, and
		// 0 gives 0 because integer division rounds toward zero.
		return (scrollX - 1) / getMeasuredWidth();
	}

	private int pageAfter(int scrollX) {
		int pageNumber = scrollX / getMeasuredWidth() + 1;
		return pageNumber >= pages.size() ? -1 : pageNumber;
	}

	private void snapToPage(int scrollX) {
		if (Log.D()) {
			Log.d(logTag, "scrollToPage scrollX=" + scrollX);
		}
		int pageWidth = getMeasuredWidth();
		// Adding half a page rounds to the nearest page: with width 1000, 2499 gives 2 and 2500
		// gives 3.
		int pageNumber = (pageWidth / 2 + scrollX) / pageWidth;
		showPage(pageNumber, true);
	}

	public void showPage(int pageIndex, boolean animation) {
		if (Log.D()) {
			Log.d(logTag, "showPage pageNumber=" + pageIndex);
		}
		if (pageIndex < 0 || pageIndex >= pages.size()) {
			return;
		}
		currentPage = pageIndex;

		if (pages.get(pageIndex).getChildCount() == 0) {
			preparePages(pageIndex);
		}
		// Before the first measure the width is 0, so the target is stored in pendingPage and
		// onLayout applies it.
		int pageWidth = getMeasuredWidth();
		if (pageWidth != 0) {
			if (animation) {
				int newScrollX = pageWidth * pageIndex;
				content.startScrollTo(newScrollX);
			} else {
				int scrollY = content.getScrollY();
				int newScrollX = pageWidth * pageIndex;
				content.scrollTo(newScrollX, scrollY);
			}
		} else {
			pendingPage = pageIndex;
		}
		// Page 0 needs no scroll, so no scroll callback would fire; the listener is called once
		// with unchanged coordinates to report the starting page.
		if (initialLayout && pageIndex == 0) {
			initialLayout = false;
			if (scrollListener != null) {
				int scrollX = content.getScrollX();
				int scrollY = content.getScrollY();
				scrollListener.onScrollChanged(scrollX, scrollY, scrollX,
						scrollY);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		content.layout(left, top, right, bottom);

		if (initialLayout) {
			initialLayout = false;
			// The first layout applies the page requested before a width was known; pendingPage
			// defaults to 0.
			int scrollX = pendingPage * getMeasuredWidth();
			int scrollY = content.getScrollY();
			content.scrollTo(scrollX, scrollY);
		}
		// A new size changes the page width, so the current page is re-aligned without animation.
		if (changed) {
			jumpToPage(currentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A width that is not exact skips child measuring, and the pages keep their previous
		// sizes.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			for (PageView pv : pages) {
				pv.setSize(width, height);
			}
			int contentWidthSpec = MeasureSpec.makeMeasureSpec(width * pages.size(),
					MeasureSpec.EXACTLY);
			content.measure(contentWidthSpec, heightMeasureSpec);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	public void setPageEventObserver(PageEventObserver l) {
		observer = l;
	}

	public void setPageProvider(PageProvider provider) {
		this.provider = provider;
	}

	public void setPages(ArrayList<String> pageKeys, String pageKey) {
		int keyCount = pageKeys.size();
		// An unknown key starts at page 0; the new pages are appended to any already present.
		currentPage = pageKeys.indexOf(pageKey);
		if (currentPage < 0) {
			currentPage = 0;
		}
		for (int i = 0; i < keyCount; i++) {
			PageView pv = createPageView(pageKeys.get(i));
			content.addView(pv);
			pages.add(pv);
		}
	}

	public void updatePages(ArrayList<String> pageKeys) {
		if (pageKeys == null) {
			return;
		}
		int oldCount = pages.size();
		int newCount = pageKeys.size();
		int totalCount = Math.max(oldCount, newCount);
		for (int i = 0; i < totalCount; i++) {
			if (i >= oldCount) {
				PageView pv = createPageView(pageKeys.get(i));
				content.addView(pv);
				pages.add(pv);
			} else if (i >= newCount) {
				// Surplus pages shift down on each removal, so always drop the first one past the new end
				removePage(newCount);
				content.removeViewAt(newCount);
				pages.remove(newCount);
			} else {
				String key = pageKeys.get(i);
				PageView pv = pages.get(i);
				// A page whose key differs is rebuilt in place, and the old page is emptied first
				// so its images are released.
				if ((pv == null) || pv.pageKey == null
						|| !pv.pageKey.equals(key)) {
					removePage(i);
					content.removeViewAt(i);
					pages.remove(i);
					pv = createPageView(key);
					content.addView(pv, i);
					pages.add(i, pv);
				}
			}
		}
		// Clamps after shrinking; an empty list leaves -1, which showPage rejects.
		if (currentPage >= pages.size()) {
			currentPage = pages.size() - 1;
		}
		refreshCurrentPage();
	}

	public void refreshCurrentPage() {
		jumpToPage(currentPage);
	}

	private PageView createPageView(String key) {
		PageView pv = (PageView) LayoutInflater.from(getContext()).inflate(
				R.layout.page_frame, null);
		pv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		pv.pageKey = key;
		return pv;
	}

	public void jumpToPage(int pageIndex) {
		showPage(pageIndex, false);
	}

	public PageView getCurrentPage() {
		return getPage(currentPage);
	}

	public void showNextPage() {
		int nextPage = currentPage + 1;
		// Posted to the strip's queue, so the task runs after the current event has been handled.
		content.post(new DelayedScrollTask(this, nextPage));
	}
}
