/*
 * Abstract base that inflates popup_msg_list_content as a ScrollPageExpandableView, gives it one
 * page per long id and adds it to the caller's container. Page content comes from the subclass
 * through getView, and onPageAdded and onPageChanged notify the subclass about pages. The view
 * reaches these through PopupViewBuildPageListener and PopupViewPageShownListener, both handed
 * this mediator. currentSelected holds the page chosen at setup.
 */
package com.rennozo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.rennozo.R;
import com.rennozo.ui.fling.PageView;
import com.rennozo.ui.fling.ScrollPageExpandableView;
import com.rennozo.util.Log;

import java.util.ArrayList;

public abstract class PopupViewMediator {
	final static String TAG = "RennoZo." + PopupViewMediator.class.getSimpleName();

	PageView currentSelected = null;

	public PopupViewMediator(Context context, FrameLayout container, ArrayList<String> longid, String currentLongId) {
		init(context, longid, currentLongId, container);
	}

	private ScrollPageExpandableView viewsContainer;

	private void addResourceView(FrameLayout container, View v) {
		container.removeAllViews();
		if (v != null) {
			container.addView(v);
		}
	}

	/**
	 * Empties the page and adds the subclass view if it is non-null. It then calls onPageAdded,
	 * even when the view is null.
	 */
	final void buildPage(PageView row) {
		View v = getView(row);
		addResourceView(row, v);
		onPageAdded(row);
	}

	/**
	 * Runs from the constructor, so any subclass constructor body has not run yet.
	 */
	private void init(Context context, ArrayList<String> longids, String currentLongId, FrameLayout container) {

		viewsContainer = (ScrollPageExpandableView) LayoutInflater.from(context).inflate(
				R.layout.popup_msg_list_content, null);
		viewsContainer.setPages(longids, currentLongId);
		// This selects the page for currentLongId, or the first page if it is not in the list. For
		// a null or empty list it stays null, so getSelectedPageView can return null.
		if (longids != null && longids.size() > 0) {
			// For example, with ids [a, b, c] and current b, page 1 is selected; with current x,
			// indexOf gives -1 and page 0 is used.
			int currentIndex = longids.indexOf(currentLongId);
			currentSelected = viewsContainer.getPage(currentIndex >= 0 ? currentIndex : 0);
		}
		viewsContainer.setPageProvider(new PopupViewBuildPageListener(this));
		viewsContainer.setPageEventObserver(new PopupViewPageShownListener(this));
		container.addView(viewsContainer);
	}

	protected abstract View getView(PageView row);

	public abstract void onPageAdded(PageView row);

	public abstract void onPageChanged(PageView row);

	public PageView getSelectedPageView() {
		return currentSelected;
	}

	public void notifyDatasetChanged(ArrayList<String> longId) {
		if (viewsContainer != null) {
			viewsContainer.updatePages(longId);
		}
	}

	public void flingToNext() {
		if (Log.D()) {
			Log.d(TAG, "flingToNext");
		}
		viewsContainer.showNextPage();
	}

	/**
	 * Works on the page passed in, which need not be the selected one; the parameter shadows the
	 * field.
	 */
	public void rebuildPage(PageView currentSelected) {
		currentSelected.removeAllViews();
		buildPage(currentSelected);
	}
}
