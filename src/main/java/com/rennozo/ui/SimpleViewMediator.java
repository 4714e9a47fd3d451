/*
 * Base class that puts a paged scroll view into a root layout and lets subclasses supply each
 * page's content and react to page changes. The constructor inflates the container and sets the
 * page count. It then wires a provider that builds pages through getView and an observer that
 * tracks the shown page, and jumps to page 0. currentSelected is shared with the observer and is
 * the starting point for flingToNext and flingToPrev.
 */
package com.rennozo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.rennozo.R;
import com.rennozo.ui.fling.PageEventObserver;
import com.rennozo.ui.fling.PageProvider;
import com.rennozo.ui.fling.PageView;
import com.rennozo.ui.fling.ScrollPageSimpleView;

public  abstract class SimpleViewMediator{
	static final String TAG="RennoZo."+SimpleViewMediator.class.getSimpleName();
	
	/**
	 * The last page reported as shown; it starts as the container's page 0 and is updated by
	 * SimplePageObserver.
	 */
	PageView currentSelected=null;
	
	private ScrollPageSimpleView viewsContainer;
	
	public SimpleViewMediator(Context context, FrameLayout root, int pagecount){
		init(context,pagecount, root);
	}
	
	/**
	 * Replaces the page frame's children with the new content; a null view leaves the page empty.
	 */
	private void addResourceView(FrameLayout flView, View newPageContent) {
		flView.removeAllViews();
		if(newPageContent!=null)flView.addView(newPageContent);
	}
	
	protected abstract View getView(PageView pageHolder);
	public abstract void onPageChanged(PageView pageHolder);
	
	final void buildPage(PageView pageHolder){
		View newPageContent = getView(pageHolder);
		addResourceView(pageHolder, newPageContent);
	}
	
	private void init(Context context,int pageCount,FrameLayout root){

		viewsContainer = (ScrollPageSimpleView)LayoutInflater.from(context).inflate(R.layout.simple_content, null);
		viewsContainer.setTotalPages(pageCount);
		
		// Set before the observer is attached. If the first onPageShown reports this same
		// PageView, onPageChanged is not fired for it.
		currentSelected = viewsContainer.getPage(0);  
		
		final PageProvider pageProvider=new SimplePageProvider(this);
		viewsContainer.setPageProvider(pageProvider);
		
		final PageEventObserver pageObserver= new SimplePageObserver(this);
		viewsContainer.setPageEventObserver(pageObserver);
		
		root.addView(viewsContainer);
		
		
		// Runs last, after the provider and observer are set and the view is in the root, so the
		// first page can be built and reported.
		viewsContainer.jumpToPage(0);
	}
	
	public PageView getSelectedPageView(){
		return currentSelected;
	}
	
	public void flingToNext(){
		// Steps one page from the current one. No bounds are checked here, so limits are left to
		// showPage.
		int pageNumber = currentSelected.getPageNumber();
		viewsContainer.showPage(pageNumber+1, true);
	}
	
	public void flingToPrev(){
		int pageNumber = currentSelected.getPageNumber();
		viewsContainer.showPage(pageNumber-1, true);
	}
	
	
}
