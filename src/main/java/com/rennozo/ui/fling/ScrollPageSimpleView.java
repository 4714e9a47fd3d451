/*
 * Horizontal pager with a fixed number of pages created by setTotalPages, each tagged with its
 * index and sharing one SimpleFocusListener. It runs the same cycle as the keyed pager. onMeasure
 * sizes each page to this view and the strip to their combined width, and the PageProvider fills
 * pages lazily around the current one. On release, the strip's fling direction or the nearest page
 * picks the target. pendingPage holds a target requested before the first measure until onLayout
 * applies it.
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
import java.util.List;

public class ScrollPageSimpleView extends FrameLayout {
	static final String logTag = "RennoZo."
			+ ScrollPageSimpleView.class.getSimpleName();

	List<PageView> pages = new ArrayList<PageView>();

	private FlingableLinearLayout content;
	PageEventObserver observer;

	private int currentPage;
	private PageProvider provider;
	private boolean initialLayout = true;
	private int pendingPage;
	private ScrollListener scrollListener;
	private OnFocusChangeListener focusListener;

	public ScrollPageSimpleView(Context context, AttributeSet attrs) {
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
		scrollListener = new SimpleScrollListener(this);
		content.setOnScrollListener(scrollListener);
	}

	final void preparePages(int curPageIndex) {
		if (Log.D()) {
			Log.d(logTag, "preparePage curPage=" + curPageIndex);
		}
		// The current page is filled first, then the pages on each side of it.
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

				// Filling the previous page empties the page two ahead; for example, moving from
				// page 4 to page 3 empties page 5.
				int removeIndex = nextIndex + 1;
				removePage(removeIndex);
			}
		}
		if (nextIndex < pages.size()) {
			if (pages.get(nextIndex).getChildCount() == 0) {
				PageView pv = pages.get(nextIndex);
				provider.fillPage(pv);

				// Filling the next page empties the page two behind; for example, moving to page 5
				// empties page 3.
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
			// Only the content is removed; the PageView and its page number stay for a later
			// refill.
			ImageUtils.recycleViewTree(pv);
			pv.removeAllViews();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = false;
		// Never intercepts; the release only triggers a move of the strip.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int scrollX = content.getScrollX();
			FlingDirection direction = content.getFlingDirection();
			if (direction == FlingDirection.NONE) {
				snapToPage(scrollX);
			} else {
				int pageNumber;
				// LEFT means the finger moved left, which selects the next page; pageAfter returns
				// -1 past the last page.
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

	private void goToPage(int pageIndex) {
		currentPage = pageIndex;
		int pageWidth = getMeasuredWidth();
		int newScrollX = pageWidth * pageIndex;
		content.startScrollTo(newScrollX);
	}

	private int pageBefore(int scrollX) {
		// With width 1000, scrollX 3000 gives 2, so a rightward fling from an exact page start
		// goes back one page.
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
		// Adding half a page width rounds to the nearest page: 1499 gives 1 and 1500 gives 2.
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
		// A width of zero means there has been no measure yet, so the index waits in pendingPage
		// for onLayout.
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
		// Page 0 sits at offset 0, so no scroll event fires; the listener gets one call with equal
		// old and new values.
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
			int scrollX = pendingPage * getMeasuredWidth();
			int scrollY = content.getScrollY();
			content.scrollTo(scrollX, scrollY);
		}
		// A layout change can change the page width, so the current page is re-positioned without
		// animation.
		if (changed) {
			jumpToPage(currentPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			for (PageView pv : pages) {
				pv.setSize(width, height);
			}
			// The strip width is the page count times the view width: 4 pages at 1080 gives 4320.
			int contentWidthSpec = MeasureSpec.makeMeasureSpec(pages.size()
					* width, MeasureSpec.EXACTLY);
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

	public void setTotalPages(int pageCount) {
		// Calling this again replaces the focus listener used for new pages and appends more pages
		// instead of replacing the old ones.
		focusListener = new SimpleFocusListener(this);
		for (int i = 0; i < pageCount; i++) {
			PageView pv = (PageView) LayoutInflater.from(getContext()).inflate(
					R.layout.page_frame, null);
			pv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			pv.setPageNumber(i);
			pv.setOnFocusChangeListener(focusListener);
			content.addView(pv);
			pages.add(pv);
		}
	}

	public void jumpToPage(int pageIndex) {
		showPage(pageIndex, false);
	}
}
