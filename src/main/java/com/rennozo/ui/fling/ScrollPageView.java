/*
 * Horizontal pager: a FrameLayout holds one wide flingable row of page frames, each as wide as
 * this view, so the row's scroll offset selects the page. The PageProvider fills each page the
 * first time it is shown. When a touch ends, the row snaps to a page following the fling
 * direction. Fragments are placed into pages by container id through a FragmentManager.
 * onFinishInflate must run before setTotalPages, and a provider must be set before any page is
 * prepared.
 */
package com.rennozo.ui.fling;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.rennozo.R;
import com.rennozo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScrollPageView extends FrameLayout {
	static final String logTag = "RennoZo."
			+ ScrollPageView.class.getSimpleName();

	// fixed possible page count
	private static final int[] flingTabIds = { R.id.flingTabId0,
			R.id.flingTabId1, R.id.flingTabId2, R.id.flingTabId3,
			R.id.flingTabId4, R.id.flingTabId5, R.id.flingTabId6,
			R.id.flingTabId7, R.id.flingTabId8, R.id.flingTabId9,
			R.id.flingTabId10, R.id.flingTabId11, R.id.flingTabId12,
			R.id.flingTabId13, R.id.flingTabId14, R.id.flingTabId15,
			R.id.flingTabId16, R.id.flingTabId17, R.id.flingTabId18,
			R.id.flingTabId19 };

	/**
	 * The index in this list equals the page number and the frame's position in the content row.
	 */
	List<PageView> pages = new ArrayList<PageView>();

	private ScrollListener scrollListener;
	private OnFocusChangeListener focusListener;
	PageEventObserver pageEventObserver;

	private FlingableLinearLayout contentLayout;

	private FragmentManager fragmentManager;

	private PageProvider pageProvider;

	/** Page to scroll to once the width is known. */
	private int pendingPage;

	/** The current page, useful when resizing. */
	private int currentPage;

	/** True until the first screen has been laid out. */
	private boolean needsInitialScroll = true;

	public ScrollPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getPageCount() {
		return pages.size();
	}

	@Override
	protected void onFinishInflate() {
		contentLayout = (FlingableLinearLayout) findViewById(R.id.ContentLinearLayout);
		contentLayout.setAlwaysDrawnWithCacheEnabled(true);
		contentLayout.setAnimationCacheEnabled(true);
		scrollListener = new PageScrollListener(this);
		contentLayout.setOnScrollListener(scrollListener);
	}

	/** Fill page the specified index if needed */
	final void preparePage(int curPage) {
		if (Log.D())
			Log.d(logTag, "preparePage curPage=" + curPage);

		// Only an empty frame is filled, so each page asks the provider once unless its children
		// are removed; the result of fillPage is ignored.
		if (pages.get(curPage).getChildCount() == 0) {
			PageView pageView = pages.get(curPage);
			pageProvider.fillPage(pageView);
		}
		requestLayout();
	}

	/** remove page the specified index */
	public void removePage(int pageNumber) {
		if (Log.D())
			Log.d(logTag, "removePage pageNumber=" + pageNumber);

		// Out-of-range numbers are ignored. Only the fragment in that page's container is removed,
		// and the frame stays in the row.
		if (0 <= pageNumber && pageNumber < pages.size()) {
			int pageId = this.pages.get(pageNumber).getId();

			Fragment f = fragmentManager.findFragmentById(pageId);
			if (f != null) {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.remove(f);
				transaction.commit();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Only the finger lift is handled. Returning false means events are never intercepted, so
		// children keep receiving them.
		if (action == MotionEvent.ACTION_UP) {
			final int scrollX = contentLayout.getScrollX();
			final FlingDirection flingDir = contentLayout.getFlingDirection();
			if (flingDir == FlingDirection.NONE) {
				scrollToPage(scrollX);
			} else {
				// A left fling goes to the next page and a right fling to the previous one: width
				// 480 and scrollX 700 give next 2 and previous 1.
				int pendingPage = flingDir == FlingDirection.LEFT ? getNextPage(scrollX)
						: getPreviousPage(scrollX);
				if (pendingPage >= 0)
					snapToPage(pendingPage);
			}
		}
		return false;
	}

	private void snapToPage(int pendingPage) {
		// Stored before the animation starts, so a layout change during it re-aligns to the target
		// page.
		currentPage = pendingPage;
		final int measuredWidth = getMeasuredWidth();
		final int scrollX = measuredWidth * pendingPage;
		contentLayout.startScrollTo(scrollX);
	}

	private int getPreviousPage(int scrollX) {
		// Subtracting one keeps an exactly aligned offset from counting as its own page. Java
		// division truncates, so scrollX 0 gives page 0.
		int page = (scrollX - 1) / getMeasuredWidth();
		return page;
	}

	private int getNextPage(int scrollX) {
		int page = (scrollX / getMeasuredWidth() + 1);
		if (page >= pages.size())
			return -1;
		return page;
	}

	private void scrollToPage(int scrollX) {

		if (Log.D())
			Log.d(logTag, "scrollToPage scrollX=" + scrollX);

		int measuredWidth = getMeasuredWidth();
		// Adding half a width rounds to the nearest page: with width 480, scrollX 700 gives
		// 940/480 = 1 and scrollX 750 gives 2.
		int l = (measuredWidth / 2 + scrollX) / measuredWidth;
		showPage(l, true);
	}

	/**
	 * Show the specified page index.
	 * 
	 * @param pageNumber
	 */
	private void showPage(int pageNumber, boolean animatable) {
		if (Log.D())
			Log.d(logTag, "showPage pageNumber=" + pageNumber);

		this.currentPage = pageNumber;

		// Prepare first
		if (pages.get(pageNumber).getChildCount() == 0) {
			preparePage(pageNumber);
		}

		int measuredWidth = getMeasuredWidth();
		// With no width yet, the scroll offset cannot be computed, so the page is kept for
		// onLayout.
		if (measuredWidth != 0) {
			if (animatable) {
				contentLayout.startScrollTo(measuredWidth * pageNumber);
			} else {
				int y = contentLayout.getScrollY();
				contentLayout.scrollTo(measuredWidth * pageNumber, y);
			}
		} else {
			pendingPage = pageNumber;
		}

		// First screen layout event
		if (needsInitialScroll && pageNumber == 0) {
			needsInitialScroll = false;

			if (scrollListener != null) {
				int x1 = contentLayout.getScrollX();
				int y1 = contentLayout.getScrollY();
				scrollListener.onScrollChanged(x1, y1, x1, y1);
			}
		}

	}

	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {

		contentLayout.layout(0, 0, right - left, bottom - top);

		// The measured width may still have been zero when a page was
		// requested, so the target page was recorded; do the jump work
		// during the first real layout.
		if (needsInitialScroll) {
			needsInitialScroll = false;

			// Applies the page that showPage recorded while the width was zero: page 2 at width
			// 480 scrolls to 960.
			int x = getMeasuredWidth() * pendingPage;
			int y = contentLayout.getScrollY();
			contentLayout.scrollTo(x, y);
		}

		// On a size change the current page is re-aligned without animation: page 2 moves from 960
		// to 1600 when the width goes from 480 to 800.
		if (changed)
			this.jumpToPage(currentPage);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		// Pages and row are sized only for an exact width; otherwise the row is not re-measured in
		// this pass.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {

			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);

			for (PageView pageFrame : pages) {
				pageFrame.setSize(w, h);
			}

			// The row is as wide as all pages together: 480 x 5 pages = 2400.
			int wSpec = MeasureSpec.makeMeasureSpec(w * pages.size(),
					MeasureSpec.EXACTLY);
			contentLayout.measure(wSpec, heightMeasureSpec);

		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	// -------------------------------------------------------------------
	// custom setters
	// -------------------------------------------------------------------

	/**
	 * Observer notified when a page is shown.
	 * 
	 * @param pageEventObserver
	 */
	public void setPageEventObserver(PageEventObserver pageEventObserver) {
		this.pageEventObserver = pageEventObserver;
	}

	/** custom pages load imp */
	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
	}

	/** inflate total number pages layout */
	public void setTotalPages(int pageCount) {
		// Clamped to the 20 available ids, so any pages beyond that are dropped.
		if (pageCount > flingTabIds.length)
			pageCount = flingTabIds.length;

		focusListener = new PageFocusListener(this);

		for (int i = 0; i < pageCount; i++) {
			PageView ll2 = (PageView) LayoutInflater.from(getContext())
					.inflate(R.layout.page_frame, null);
			ll2.setId(flingTabIds[i]);
			// The frame takes focus before its children, so focusing it fires the listener that
			// jumps to this page.
			ll2.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
			ll2.setPageNumber(i);
			ll2.setOnFocusChangeListener(focusListener);
			contentLayout.addView(ll2);
			pages.add(ll2);
		}
	}

	/** Show the page without animation */
	public void jumpToPage(int pageNumber) {
		showPage(pageNumber, false);
	}

	/** Get fragment from a fragment source before add to view */
	public void attachFragment(PageView page, PageFragmentSource source) {
		int id = page.getId();
		boolean fromCache = true;
		// Tries the source's cache, then a fragment already in this page's container, then
		// provideFragment. The result is null when no manager is set.
		Fragment f = findOrCreateFragment(source, id);

		// createFragment is used only when that chain gives nothing, and only then is fromCache
		// false, even if provideFragment has just built a new fragment.
		if (f == null) {
			fromCache = false;
			f = source.createFragment();
		}

		if (f != null) {
			// A fragment that is already added or owned by a manager is not added again. Without a
			// manager nothing is committed and onAttached is skipped.
			if (!f.isAdded() && f.getFragmentManager() == null) {
				if (this.fragmentManager == null)
					return;
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(id, f);
				transaction.commit();
			}

			source.onAttached(fromCache);
		}
	}

	private Fragment findOrCreateFragment(PageFragmentSource source, int id) {
		final Fragment f;
		if (this.fragmentManager == null)
			f = null;
		else {
			f = source.getFragment();

			if (f == null) {
				Fragment fragment = fragmentManager.findFragmentById(id);

				if (fragment == null) {
					// A provided fragment is returned without being stored in the source, while a
					// found one is stored so later calls reuse it.
					fragment = source.provideFragment();
				} else {
					source.setFragment(fragment);
				}
				return fragment;
			}
		}
		return f;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public Fragment findPageFragment(int pageIndex) {
		Fragment fragment = null;
		// Bounds follow the id table, not the page count, so indexes up to 19 are looked up even
		// when fewer pages exist.
		if (this.fragmentManager != null && pageIndex >= 0
				&& pageIndex < flingTabIds.length) {
			int pageId = flingTabIds[pageIndex];
			fragment = fragmentManager.findFragmentById(pageId);
		}
		return fragment;
	}

}
