/*
 * Shows two tabs, one per Folder from getFolders, and an add button whose target activity depends
 * on currentPage. initTabs inflates a Tab per folder into the tab strip and hands the tabs and
 * content frame to a SpecialTabMediator; viewBuilders holds one slot per tab, and
 * createViewBuilder makes a SpecialPageBuilder for a folder. When an add activity returns result
 * code 99, the matching tab's fragment reloads and redraws its list. The image loader is created
 * lazily, started in onStart and cancelled in onStop.
 */
package com.rennozo.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.data.Folder;
import com.rennozo.followings.SpecialMemberFragment;
import com.rennozo.followings.SpecialNoticeFragment;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.util.ArrayList;

public class Special extends BaseActivity {
	private TabViewMediator tabMediator;

	ArrayList<Folder> folders;
	FolderFragmentPage[] viewBuilders;
	int tabCount;
	/**
	 * Tab index used by the add button, result routing and onResume; saved under state_page_num
	 * and read back in initWithBundle.
	 */
	int currentPage;
	
	private ResourceLoader imageLoader = null;

	@Override
	protected int getLayoutResId() {
		return R.layout.special;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_special;
	}

	// ================================================
	// override BaseActivity methods BEGIN
	// ================================================

	@Override
	protected void fillContent() {
		initTabs();
		tabMediator.setSelectedPage(currentPage);
	}

	@Override
	protected boolean initWithBundle(Bundle bundle) {
		if (bundle != null) {
			currentPage = bundle.getInt("state_page_num", 0);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state_page_num", currentPage);
	}

	// ================================================
	// override BaseActivity methods END
	// ================================================

	@Override
	protected void setupButtons() {
		super.setupButtons();

		Button button = (Button) findViewById(R.id.title_bar_right_button);
		if (button != null) {
			button.setText(R.string.btn_add);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new SpecialClickListener(this));
		}
	}

	final void startAddNotice() {
		if (Log.D()) {
			Log.d(logTag, "startAddNotice");
		}

		Intent intent;
		int requestCode;
		// Tab 0 opens NoticesAddTo with request code 101 and tab 1 opens HotTrends with 102; any
		// other index falls back to the tab 0 case.
		if (currentPage == 0) {
			// 添加用户
			intent = new Intent(this, NoticesAddTo.class);
			requestCode = 101;

		} else if (currentPage == 1) {
			// 添加热搜关键字
			intent = new Intent(this, HotTrends.class);
			requestCode = 102;

		} else {
			intent = new Intent(this, NoticesAddTo.class);
			requestCode = 101;
		}

		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Log.D()) {
			Log.d(logTag, "onActivityResult resultCode = " + resultCode
					+ ", requestCode = " + requestCode);
		}

		// Request code 101 maps to slot 0 and 102 to slot 1, matching startAddNotice; the casts
		// assume those slots hold a SpecialMemberFragment and a SpecialNoticeFragment.
		if (requestCode == 101
				&& resultCode == 99) {
			FolderFragmentPage viewBuidler = viewBuilders[0];
			if (Log.D()) {
				Log.d(logTag, "viewBuidler = " + viewBuidler);
			}
			// A slot with no page builder, or a builder with no fragment, is skipped and nothing
			// reloads.
			if (viewBuidler != null) {
				SpecialMemberFragment fragment = (SpecialMemberFragment) viewBuidler
						.getFragment();
				if (fragment != null) {
					fragment.loadMembers();
					fragment.refreshList();
				}
			}

		} else if (requestCode == 102
				&& resultCode == 99) {
			FolderFragmentPage viewBuidler = viewBuilders[1];
			if (Log.D()) {
				Log.d(logTag, "viewBuidler = " + viewBuidler);
			}
			if (viewBuidler != null) {
				SpecialNoticeFragment fragment = (SpecialNoticeFragment) viewBuidler
						.getFragment();
				if (fragment != null) {
					fragment.loadNotices();
					fragment.refreshList();
				}
			}
		}
	}

	public ResourceLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = new ResourceLoader(this, true, false, false, false);
			imageLoader.start();
		}
		return imageLoader;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		if (imageLoader != null) {
			imageLoader.start();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (Log.D()) {
			Log.d(logTag, "onStop");
		}
		
		if (imageLoader != null) {
			imageLoader.cancel();
		}
	}
	
	/**
	 * Built once and cached; folders 201 and 203 with their titles define the two tabs, and their
	 * order fixes the index each tab gets.
	 */
	private ArrayList<Folder> getFolders() {
		if (folders == null) {
			Resources resources = getResources();

			folders = new ArrayList<Folder>();
			Folder folder = new Folder(201,
					resources.getString(R.string.folder_special_user));
			folders.add(folder);

			folder = new Folder(203,
					resources.getString(R.string.folder_special_other));
			folders.add(folder);
		}
		return folders;
	}

	private ArrayList<Tab> createTabs(ArrayList<Folder> folders) {
		ViewGroup tabLayout = (ViewGroup) findViewById(R.id.scroll_tabs);
		LayoutInflater inflater = LayoutInflater.from(this);

		ArrayList<Tab> tabs = new ArrayList<Tab>();
		Tab tab;
		Folder folder;
		int size = folders.size();
		for (int i = 0; i < size; i++) {
			folder = folders.get(i);

			// Inflated without a parent and then added to the strip, so the strip order matches
			// folders and setIndex(i).
			tab = (Tab) inflater.inflate(R.layout.tab_layout_message, null);
			tab.setText(folder.name);
			tab.setFolder(folder);
			tab.setIndex(i);
			tabLayout.addView(tab);
			tabs.add(tab);
		}
		return tabs;
	}

	private void initTabs() {
		folders = getFolders();
		ArrayList<Tab> tabs = createTabs(folders);
		tabCount = tabs.size();
		// Slots start as null; initTabs does not fill them.
		viewBuilders = new FolderFragmentPage[tabCount];

		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.ContentPlaceHolder);
		HorizontalScrollView tagScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

		/** create the mediator that will manage viewBuilders */
		tabMediator = new SpecialTabMediator(this, this, contentLayout, tabs,
				tagScrollView);
	}

	protected FolderFragmentPage createViewBuilder(Folder folder, int tabIndex) {
		return new SpecialPageBuilder(this, this, folder, tabIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Relies on initTabs having created the array; only a member list fragment is refreshed,
		// other tabs are left as they are.
		FolderFragmentPage viewBuilder = viewBuilders[currentPage];

		if (viewBuilder != null
				&& viewBuilder.getFragment() instanceof SpecialMemberFragment) {
			((SpecialMemberFragment) viewBuilder.getFragment()).refreshList();
		}
	}
}
