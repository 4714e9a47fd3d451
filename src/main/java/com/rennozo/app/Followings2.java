/*
 * Hosts a tabbed page of FollowingsFragment views for one channel, with a filter box and a refresh
 * button. initWithBundle restores userIds and the selected page, then reads the channel ID from
 * the launching intent. fillContent builds the folder tabs, hands them with the page builders to
 * Followings2TabMediator, selects the saved page and wires the filter. Fragments reach shared
 * state through getUserIds, getHandler and getChannel, and refresh and filter act on whichever
 * fragment the mediator reports as selected.
 */
package com.rennozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.data.Channel;
import com.rennozo.data.Folder;
import com.rennozo.followings.FollowingsFragment;
import com.rennozo.provider.ChannelManager;
import com.rennozo.ui.TabViewMediator;
import com.rennozo.ui.builder.FolderFragmentPage;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.Log;

import java.util.ArrayList;

public class Followings2 extends BaseActivity {

	int pageNum;
	/**
	 * One slot per tab, sized in initTabs; slots start null, which getCurrentFragment allows for.
	 */
	FolderFragmentPage[] viewBuilders;
	private String channelId;
	private TabViewMediator tabMediator;
	private ArrayList<Object> channels = new ArrayList<Object>();
	private ArrayList<String> userIds = new ArrayList<String>();
	ArrayList<Folder> folders;
	int tabCount;
	public EditText filterEdit;
	private Button rightButton;

	private TextWatcher filterWatcher = new FilterTextWatcher(this);

	@Override
	protected int getLayoutResId() {
		return R.layout.notices_add_to;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_followings;
	}

	@Override
	public void fillContent() {
		initTabs();
		tabMediator.setSelectedPage(pageNum);
		filterEdit = (EditText) findViewById(R.id.edt_filter);
		filterEdit.addTextChangedListener(filterWatcher);
		// Result code 99 with the launching intent is set up front, so the caller gets it whenever
		// the screen closes without another setResult.
		setResult(99,getIntent());
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();
		rightButton = (Button) findViewById(R.id.title_bar_right_button);
		rightButton.setText(R.string.btn_refresh);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new Followings2ActionClickListener(this));
	}

	/**
	 * Returns the fragment of the selected page, or null when there is no such page or its builder
	 * slot is still empty.
	 */
	public FollowingsFragment getCurrentFragment() {
		int currentPage = tabMediator.getSelectedPage();
		FolderFragmentPage vb = currentPage >= 0 && currentPage < viewBuilders.length
				? viewBuilders[currentPage] : null;
		if (Log.D()) {
			Log.d(logTag, "viewBuidler = " + vb);
		}
		return vb == null ? null : (FollowingsFragment) vb.getFragment();
	}

	final void updateCurrentPage() {
		FollowingsFragment page = getCurrentFragment();
		if (page != null)
			page.updateViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Log.D()) {
			Log.d(logTag, "onSaveInstanceState listids = " + userIds);
		}
		// An empty list is not saved; on restore the key is then missing and userIds stays empty.
		if (userIds.size() > 0) {
			outState.putStringArrayList("state_user_ids", userIds);
		}
		outState.putInt("state_page_num", pageNum);
	}

	@Override
	protected boolean initWithBundle(Bundle state) {
		if (state != null) {
			ArrayList<String> users = state
					.getStringArrayList("state_user_ids");
			if (Log.D()) {
				Log.d(logTag, "restoreState listids = " + users);
			}
			if (users != null) {
				for (String user_id : users)
					if (!userIds.contains(user_id))
						userIds.add(user_id);
			}
			if (Log.D()) {
				Log.d(logTag, "restoreState listids = " + userIds);
			}
			pageNum = state.getInt("state_page_num", 0);
		}
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// The channel ID is read from the intent on restore as well, because onSaveInstanceState
		// does not store it.
		channelId = extras.getString("ExtraChannelId");
		return true;
	}

	final void refreshPage() {
		if (Log.D()) {
			Log.d(logTag, "startRefresh");
		}
		FollowingsFragment page = getCurrentFragment();
		if (page != null)
			page.reload();
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it are what
	 * onSaveInstanceState later stores.
	 */
	public ArrayList<String> getUserIds() {
		return userIds;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The page index is ignored; every page maps to the one channel from the intent.
	 */
	public Channel getChannel(int page) {
		return ChannelManager.getChannelById(this, channelId);
	}

	protected FolderFragmentPage createViewBuilder(Folder folder, int page) {
		return new FollowingsFragmentBuilder(this, this, folder, page);
	}

	/**
	 * Gives one folder (id 105, named after the channel's screen name) when the channel resolves
	 * and none otherwise, so there is at most one tab.
	 */
	private ArrayList<Folder> createFolders() {
		folders = new ArrayList<Folder>();
		Channel channel = ChannelManager.getChannelById(this, channelId);
		if (channel != null) {
			Folder folder = new Folder(105,
					channel.profile.screen_name);
			folders.add(folder);
		}
		return folders;
	}

	/**
	 * Inflates one Tab per folder, sets its text, folder and position, and adds it to the scroll
	 * bar in folder order.
	 */
	private ArrayList<Tab> createTabs(ArrayList<Folder> folders) {
		final ViewGroup tabsLayout = (ViewGroup) findViewById(R.id.scroll_tabs);
		LayoutInflater inflater = LayoutInflater.from(this);
		final ArrayList<Tab> tabs = new ArrayList<Tab>();
		for (int i = 0, size = folders.size(); i < size; i++) {
			Folder folder = folders.get(i);
			Tab tab = (Tab) inflater.inflate(R.layout.tab_layout, null);
			tab.setText(folder.name);
			tab.setFolder(folder);
			tab.setIndex(i);
			tabsLayout.addView(tab);
			tabs.add(tab);
		}
		return tabs;
	}

	/**
	 * Creates tabMediator, so it must run before fillContent calls setSelectedPage.
	 */
	private void initTabs() {
		folders = createFolders();
		final ArrayList<Tab> tabArrayList = createTabs(folders);
		tabCount = tabArrayList.size();
		viewBuilders = new FolderFragmentPage[tabCount];

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ContentPlaceHolder);
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

		tabMediator = new Followings2TabMediator(this, this, frameLayout,
				tabArrayList, horizontalScrollView);
	}

}
