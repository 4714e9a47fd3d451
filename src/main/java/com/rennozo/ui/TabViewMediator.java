package com.rennozo.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.R;
import com.rennozo.ui.fling.PageEventObserver;
import com.rennozo.ui.fling.PageFragmentSource;
import com.rennozo.ui.fling.PageProvider;
import com.rennozo.ui.fling.PageView;
import com.rennozo.ui.fling.ScrollPageView;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.Log;

import java.util.ArrayList;

/**
 * Keeps a row of Tab headers in step with a fragment-backed ScrollPageView. Tapping a tab jumps to
 * its page, and showing a page selects and centers its tab.
 */
public abstract class TabViewMediator{
	static final String TAG="RennoZo."+TabViewMediator.class.getSimpleName();

	/**
	 * Stays true until getTabMovement first computes the tab positions.
	 */
	private boolean flagInit=true;
	
	/**
	 * True until buildPage has handed the retained fragments back to their sources.
	 */
	private boolean restorePending;
	
	ArrayList<Tab> tabs;
	int currentSelected=-1;

	HorizontalScrollView scroll;
	ScrollPageView viewsContainer;
	
	private final View.OnClickListener tabListener=new TabClickListener(this);
	
	final void buildPage(PageView pageHolder){
		// Done before the first page is built rather than in the constructor: the subclass's
		// getFragmentBuilder reads its own fields, which are set only after this constructor.
		if(restorePending){
			restorePending=false;
			restoreRetainedFragments(viewsContainer.getPageCount());
		}
		
		int pageNum=pageHolder.getPageNumber();
		
		if(Log.D())Log.d(TAG, "buildPage pageNum="+pageNum);
		
		PageFragmentSource  fb=getFragmentBuilder(pageNum);
		viewsContainer.attachFragment(pageHolder, fb);
	}
	
	public TabViewMediator(FragmentActivity activity, FrameLayout root, ArrayList<Tab> list, HorizontalScrollView scroll){
		this.tabs=list;
		this.scroll=scroll;
		init(activity, root);
	}
	
	protected abstract PageFragmentSource getFragmentBuilder(int pageNum);
	
	
	/*
	 * lays out the tabs' positions, done once before the first tab movement
	 */
	private void calculateTabsPos(){
		// Each tab is placed at the x returned by the one before it, so list order is the
		// on-screen order.
		int x=0;
		int count=tabs.size();
		for(int i=0;i<count;i++){
			final Tab t=tabs.get(i);
			x=t.layoutTab(x,i==0,i==count-1);
		}
	}
	
	final int getTabMovement(Tab tab){
		if(flagInit){
			calculateTabsPos();
			flagInit=false;
		}
		
		// Gives the viewport center minus the tab center. Example: scrollX 100, width 400 and a
		// tab at 500..600 give 100+200-550 = -250, and smoothScrollBy(250) centers it.
		return scroll.getScrollX() + scroll.getWidth() / 2 - (tab.getRightPos() + tab.getLeftPos())/2;
	}

	private void init(FragmentActivity activity, FrameLayout root){
		final int count=tabs.size();
		
		viewsContainer = (ScrollPageView)LayoutInflater.from(activity).inflate(R.layout.msg_list_content, null);
		viewsContainer.setFragmentManager(activity.getSupportFragmentManager());
		viewsContainer.setTotalPages(count);
		
		final int pageCount = viewsContainer.getPageCount(); /* must be called after setTotalPages(count) */

		// set click listener for tabs when user click header to switch pages
		for(int i=0;i<pageCount;i++){
			tabs.get(i).setOnClickListener(tabListener);
		}
		
		
		// The first tab starts selected to match page 0. The tabs list must hold at least
		// pageCount entries, and at least one.
		currentSelected=0;
		tabs.get(0).setSelected(true);
		
		
		final PageProvider pageProvider=new TabPageProvider(this);
		viewsContainer.setPageProvider(pageProvider);
		
		final PageEventObserver pageObserver=new TabPageObserver(this);
		viewsContainer.setPageEventObserver(pageObserver);
		
		root.addView(viewsContainer);
		
		
		// Fragments that survived recreation are handed back to their page sources when the first
		// page is built.
		restorePending=true;
	}
	
	private void restoreRetainedFragments(int pageCount){
		if(pageCount>0){
			for(int i=0;i<pageCount;i++){
				final Fragment fragment = viewsContainer.findPageFragment(i);
				if(fragment !=null){
					if(Log.D())Log.d(TAG, "got RetainedFragment page="+i);
					
					PageFragmentSource source = getFragmentBuilder(i);
					source.setFragment(fragment);
					
				}
			}
		}
	}
	
	public int getSelectedPage(){
		return currentSelected;
	}
	
	public void setSelectedPage(int index){
		int count=tabs.size();
		// Out-of-range indexes are ignored.
		if(index<0||index>=count)return;
		
		viewsContainer.jumpToPage(index);
	}
	
	public void refreshCurrentPage(){
		int pageNum=currentSelected;
		if(pageNum<0||pageNum>=tabs.size())return;
		
		// reset the selection so the rebuilt page is reported as changed
		currentSelected=-1;
		
		// Removing the page makes the jump rebuild it. If onPageShown does not restore the
		// selection, onTabChanged is fired here, so a refresh is always reported once.
		removePage(pageNum);

		viewsContainer.jumpToPage(pageNum);
		
		if(currentSelected != pageNum){
			currentSelected = pageNum;
			onTabChanged();
		}
		
	}
	
	public void removePage(int index){
		viewsContainer.removePage(index);
	}
	
	public abstract void onTabChanged();

}
