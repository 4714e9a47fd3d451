/*
 * Lists the followers of one user for a channel, identified by an owner id and channel taken from
 * the intent or from saved state. Follower ids are kept as strings, and a cursor marks the next
 * page: -1 means start from the beginning and 0 means no more pages. Separately, the ids the
 * account follows are loaded, and isFollowing uses them to decide what a row's action menu offers:
 * unfollow, which runs a destroy-friendship task, or follow. Follow uses the current channel
 * directly when only one channel exists; otherwise a selection dialog picks the channels, and a
 * create-friendship task runs once for each chosen channel. startRefresh clears the list and
 * reloads it from the start.
 */
package com.rennozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.adapter.FollowingsAdapter;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

import java.util.ArrayList;
import java.util.List;

public class Followers extends BaseActivity {
	FollowingsAdapter adapter;
	User user;
	String userId;
	String ownerId;
	Channel channel;

	/**
	 * Empty means not loaded yet. isFollowing then reports false and starts a load.
	 */
	final ArrayList<String> followingIds = new ArrayList<String>();
	final ArrayList<String> userIds = new ArrayList<String>();
	/**
	 * startRefresh resets it to -1, and restore maps 0 to -1. refreshView treats 0 as the last
	 * page reached.
	 */
	int cursor = -1;

	/** The progress extra view. */
	private ProgressBar progressBar;
	/** The footer view. */
	private View footerView;

	/** The list view. */
	ListView listView;
	private boolean loading;

	/**
	 * Holds Objects because the selection dialog takes a List<Object>. Entries are only ever added
	 * here, so selections build up across calls.
	 */
	final ArrayList<Object> selectedChannels = new ArrayList<Object>();

	@Override
	protected int getLayoutResId() {
		return R.layout.followings;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_followers;
	}

	@Override
	protected void fillContent() {
		if (userIds.size() == 0 || loading) {
			loadFollowers();
		}
		// Followed ids are loaded separately. isFollowing needs them to choose between the
		// follow and unfollow menu items.
		if (followingIds.size() == 0) {
			loadRemoteFollowings();
		}
		initList();
		refreshView();
	}

	private void loadFollowers() {
		if (Log.D())
			Log.d(logTag, "load remote followers");
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
		}
		// loadFollowers can run before initList, so the empty view is attached here if it is not
		// already set.
		View emptyView = listView.getEmptyView();
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty);
			listView.setEmptyView(emptyView);
		}
		// fillContent calls this before initList, so on the first load progressBar is
		// still null and the empty view is left as is. Afterwards the empty view is shown only
		// when no footer load is running.
		if (progressBar != null
				&& progressBar.getVisibility() != View.VISIBLE) {
			emptyView.setVisibility(View.VISIBLE);
		}
		FollowersLoadTask task = new FollowersLoadTask(this);
		task.execute(new Void[0]);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (userId != null)
			outState.putString("state_user_id", userId);
		if (ownerId != null)
			outState.putString("state_owner_id", ownerId);
		if (channel != null)
			outState.putString("state_channel_id", channel._id);
		outState.putBoolean("state_is_loading", loading);

		// Only a positive cursor is saved. On restore a missing key reads as 0, which becomes -1,
		// so a saved cursor of 0 also restarts from the beginning.
		if (cursor > 0)
			outState.putInt("state_cursor", cursor);
		if (userIds.size() > 0)
			outState.putStringArrayList("state_userids_list", userIds);
	}

	private boolean isFollowing() {
		// Returns false while the followed ids are still loading, so the menu offers follow until
		// they arrive.
		if (followingIds.size() == 0) {
			loadRemoteFollowings();
			return false;
		} else {
			return followingIds.contains(userId);
		}
	}

	private void loadRemoteFollowings() {
		if (Log.D())
			Log.d(logTag, "load remote followings");
		FollowersIdLoadTask task = new FollowersIdLoadTask(this);
		task.execute(new Void[0]);
	}

	private void initList() {
		if (adapter == null) {
			adapter = new FollowingsAdapter(this, userIds, channel,
					createFirstTouchListener(), getLoader());
			listView = (ListView) findViewById(android.R.id.list);
			listView.setFastScrollEnabled(true);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setDivider(null);
			listView.setCacheColorHint(0);
			listView.setEmptyView(findViewById(R.id.empty));
			((TextView) findViewById(R.id.txt_empty))
					.setText(R.string.str_loading_online_follower);
			listView.getSelector().setAlpha(0);
			listView.setOnItemClickListener(new FollowersItemClickListener(this));
			footerView = getLayoutInflater().inflate(
					R.layout.message_extra_row_view, null);
			((TextView) footerView.findViewById(R.id.txt_extra))
					.setText(R.string.str_more);
			progressBar = (ProgressBar) footerView
					.findViewById(R.id.progress_extra);
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
		}
	}

	void loadMore(View footer) {
		// The visible progress bar marks a footer load in progress, so repeated taps do not queue
		// a second load. progressBar exists only after initList.
		if (progressBar.getVisibility() != View.VISIBLE) {
			if (Log.D())
				Log.d(logTag, "startFetchMore");
			progressBar.setVisibility(View.VISIBLE);
			loadFollowers();
		}
	}

	final void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private ResourceLoader helper = null;

	private ResourceLoader getLoader() {
		// Created on first use and started at once. onStart and onStop later restart and cancel
		// the same instance.
		if (helper == null) {
			helper = new ResourceLoader(this, true, false, false, false);
			helper.start();
		}
		return helper;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (helper != null) {
			helper.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (helper != null) {
			helper.cancel();
		}
	}

	final void showActionMenu(View actionMenu) {
		if (Log.D())
			Log.d(logTag, "ActionMenu click.");

		View rail = actionMenu
				.findViewById(R.id.context_rail_affordance);

		if (rail != null) {
			// The rail background is switched to its selected drawable before the menu opens, and
			// the rail is handed to the dismiss listener.
			ImageUtils.setBackgroundResourceSafely(rail,
					R.drawable.ic_list_rail_more_selected);

			final ActionDialog dialog = new ActionDialog(actionMenu, handler);
			// The followed branch attaches the destroy-friendship listener. The other branch
			// attaches the channel chooser.
			if (isFollowing()) {
				ActionMenuItem item = new ActionMenuItem();
				item.setTitle("取消关注");
				item.setOnClickListener(new FollowersDestroyFriendshipClickListener(this, dialog));
				dialog.addActionItem(item);
			} else {
				ActionMenuItem item = new ActionMenuItem();
				item.setTitle("加入关注");
				item.setOnClickListener(new FollowersChooseChannelsClickListener(this,
						dialog));
				dialog.addActionItem(item);
			}
			dialog.setAnimationStyle(3);
			dialog.setOnDismissListener(new FollowersPopupDismissListener(this,
					rail));
			dialog.showMenu();
		}
	}

	private void createFriendship(Channel channel) {
		if (Log.D())
			Log.d(logTag, "createFriendship");
		FollowersCreateFriendshipTask task = new FollowersCreateFriendshipTask(
				this, channel);
		task.execute(new String[0]);
	}

	private final ArrayList<String> channelIds = new ArrayList<String>();

	private void loadSelectedChannels() {
		// Turns stored channel ids into Channel objects, skipping any lookup result that is
		// already in selectedChannels.
		if (channelIds.size() > 0) {
			Channel channel;
			for (String channelId : channelIds) {
				channel = ChannelManager.getChannelById(this, channelId);
				if (!selectedChannels.contains(channel)) {
					selectedChannels.add(channel);
				}
			}
		}
	}

	final void chooseChannels() {
		ArrayList<Channel> userChannels = ChannelManager.getChannels(this);
		// With exactly one channel no dialog is shown: the current channel is added and following
		// starts at once.
		if (userChannels.size() == 1) {
			if (!selectedChannels.contains(channel)) {
				selectedChannels.add(channel);
			}
			addToChannels(selectedChannels);
		} else {
			loadSelectedChannels();
			ArrayList<Object> choices = new ArrayList<Object>();
			choices.addAll(userChannels);
			// The dialog gets every channel as a choice, with selectedChannels passed as the
			// current selection.
			new NormalCustomDialogSelect(this,
					R.string.title_dialog_channel,
					new FollowersDialogCallback(this),
					choices, selectedChannels).show();
		}
	}

	void addToChannels(List<Object> userChannels) {
		if (Log.D())
			Log.d(logTag, "addToChannels");
		if (userChannels.size() > 0) {
			// Entries that are not Channel instances are ignored. Each Channel gets its own
			// create-friendship task.
			for (Object object : userChannels) {
				if (object instanceof Channel) {
					createFriendship((Channel) object);
				}
			}
		}
	}

	final void refreshView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// For example, with 30 ids and cursor 0 the footer is hidden. With 30 ids and cursor 12345
		// it is shown.
		if (userIds.size() == 0 || cursor == 0) {
			footerView.setVisibility(View.GONE);
		} else {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	final void launchUserDetail() {
		if (Log.D())
			Log.d(logTag, "launchUserDetail");
		Intent userDetail = new Intent(this, UserDetail.class);
		userDetail.putExtra("ExtraUserId", userId);
		userDetail.putExtra("ExtraChannelId", channel._id);
		startActivityForResult(userDetail, 0);
	}

	final void destroyFriendship() {
		if (Log.D())
			Log.d(logTag, "destroyFriendship");
		FollowersDestroyFriendshipTask task = new FollowersDestroyFriendshipTask(
				this);
		task.execute(new String[0]);
	}

	final void startRefresh() {
		if (Log.D())
			Log.d(logTag, "startRefresh");
		// The adapter is notified before the reload starts, so the list empties right away instead
		// of showing stale rows.
		userIds.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		cursor = -1;
		loadFollowers();
	}

	@Override
	protected boolean initWithBundle(Bundle savedInstanceState) {
		if (Log.D())
			Log.d(logTag, "restoreState");
		if (savedInstanceState != null) {
			userId = savedInstanceState.getString("state_user_id");
			ownerId = savedInstanceState.getString("state_owner_id");
			channel = ChannelManager.getChannelById(this, savedInstanceState
					.getString("state_channel_id"));
			loading = savedInstanceState.getBoolean("state_is_loading",
					false);
			cursor = savedInstanceState.getInt("state_cursor");
			if (cursor == 0)
				cursor = -1;
			ArrayList<String> users = savedInstanceState
					.getStringArrayList("state_userids_list");
			if (users != null) {
				for (String string : users) {
					if (!userIds.contains(string)) {
						userIds.add(string);
					}
				}
			}
			// Restore needs the owner id and channel. userId is restored but not required.
			return ownerId != null && channel != null;
		}

		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}
		ownerId = intent.getStringExtra("ExtraUserId");
		channel = ChannelManager.getChannelById(this, intent
				.getStringExtra("ExtraChannelId"));
		// A launch from an intent fails without an owner id or a resolvable channel.
		if (ownerId == null)
			return false;
		if (channel == null)
			return false;

		return true;
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();
		Button btn = (Button) findViewById(R.id.title_bar_right_button);
		btn.setText(R.string.btn_refresh);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new FollowersClickListener(this));
	}

}
