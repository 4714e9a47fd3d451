/*
 * Shows the accounts a user follows on one channel and lets the viewer follow, unfollow or mark
 * each one for special notice. Owner and channel come from the launching intent or saved state.
 * fillContent then fills userIds from the channel's cached friends list when the owner is the
 * channel's own profile user, and otherwise from a background FollowingsLoadTask; it also loads
 * followingIds separately for the follow checks. The adapter reads userIds directly, so each
 * change to that list is followed by notifyDataSetChanged.
 */
package com.rennozo.app;

import android.content.Context;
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
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.User;
import com.rennozo.data.BaseData;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.CacheStore;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;
import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

import java.util.ArrayList;
import java.util.List;

public class Followings extends BaseActivity {
	/**
	 * IDs used only to decide which menu items showActionMenu offers, filled by
	 * FollowingsIdLoadTask; kept apart from userIds, which holds the rows on screen.
	 */
	final ArrayList<String> followingIds = new ArrayList<String>();
	final ArrayList<String> userIds = new ArrayList<String>();
	/**
	 * Restored from saved state; when true, fillContent reloads even if userIds came back
	 * non-empty, so a load that was running at save time starts again.
	 */
	private boolean loading;
	/**
	 * Paging cursor: -1 means start from the first page and 0 means no more pages, which hides the
	 * footer in updateViews.
	 */
	int cursor = -1;
	private View footerView;
	private ProgressBar progressBar;
	User user;
	Channel channel;
	String ownerId;
	/**
	 * ID of the user the row menu acts on; isFollowing, launchUserDetail, addNotice and
	 * cancelNotice all read it.
	 */
	String currentUserId;
	ListView listView;
	FollowingsAdapter adapter;
	/**
	 * Channels the follow action applies to; it is also passed as the preselection of the channel
	 * picker dialog.
	 */
	final ArrayList<Object> selectedChannels = new ArrayList<Object>();
	private final ArrayList<String> selectedChannelIds = new ArrayList<String>();
	private ResourceLoader loader = null;

	@Override
	protected int getLayoutResId() {
		return R.layout.followings;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_followings;
	}

	@Override
	protected void fillContent() {

		// Runs before initList, so on first launch progressBar is still null and loadRemoteUsers
		// leaves the empty view alone.
		if (userIds.size() == 0 || loading) {
			loadFollowings();
		}
		// Follow-state IDs are fetched apart from the visible rows, only while none are held.
		if (followingIds.size() == 0)
			loadRemoteFollowings();
		initList();
		updateViews();
	}

	/**
	 * Starts a FollowingsLoadTask for the next page; it can run before initList, so it finds the
	 * list and attaches the empty view itself.
	 */
	private void loadRemoteUsers() {
		if (Log.D()) {
			Log.d(logTag, "load remote followings");
		}
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
		}
		View view = listView.getEmptyView();
		if (view == null) {
			view = findViewById(R.id.empty);
			listView.setEmptyView(view);
		}
		// The empty view is made visible only when the footer spinner is idle; startFetchMore
		// shows the spinner first, so a "more" request skips this step.
		if (progressBar != null)
			if (progressBar.getVisibility() != View.VISIBLE)
				view.setVisibility(View.VISIBLE);
		FollowingsLoadTask task = new FollowingsLoadTask(this);
		task.execute(new Void[0]);
	}

	/**
	 * Merges the cached list into userIds without duplicates, e.g. cache [a, b] with userIds [b]
	 * gives [b, a]; a null or empty cache falls back to the remote load.
	 */
	private void loadCachedFollowings() {
		ArrayList<String> cacheList = CacheStore.getInstance(this)
				.getFriendsList(channel._id);
		if (cacheList == null || cacheList.size() == 0)
			loadRemoteUsers();
		else {
			for (String id : cacheList) {
				if (!userIds.contains(id))
					userIds.add(id);
			}
			initList();
			updateViews();
		}
	}

	private void loadFollowings() {
		// The cache is read by channel ID, so it is used only when the owner being viewed is that
		// channel's own profile user; anyone else is fetched remotely.
		if (ownerId.equals(channel.profile.user_id))// 当前登录用户自己
			loadCachedFollowings();
		else
			loadRemoteUsers();
	}

	/**
	 * Creates and starts the loader on first use and hands it to the adapter; once it exists,
	 * onStart restarts it and onStop cancels it.
	 */
	private ResourceLoader getLoader() {
		if (loader != null)
			return loader;
		loader = new ResourceLoader(this, true, false, false, false);
		loader.start();
		return loader;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (loader != null)
			loader.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (loader != null)
			loader.cancel();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (user != null) {
			outState.putString("state_user_id", currentUserId);
		}
		if (ownerId != null) {
			outState.putString("state_owner_id", ownerId);
		}
		if (channel != null) {
			outState.putString("state_channel_id", channel._id);
		}
		// Only a positive cursor is stored; initWithBundle reads a missing key as 0 and turns that
		// back into -1.
		if (cursor > 0) {
			outState.putInt("state_cursor", cursor);
		}
		outState.putBoolean("state_is_loading", loading);
		if (userIds.size() > 0) {
			outState.putStringArrayList("state_userids_list", userIds);
		}
	}

	/**
	 * While followingIds is empty this starts a fetch and reports false, so the menu offers only
	 * the follow item until the IDs arrive.
	 */
	private boolean isFollowing() {
		boolean result = false;
		if (followingIds.size() == 0) {
			loadRemoteFollowings();
		} else {
			result = followingIds.contains(currentUserId);
		}
		return result;
	}

	private void loadRemoteFollowings() {
		if (Log.D()) {
			Log.d(logTag, "load remote followings");
		}
		FollowingsIdLoadTask task = new FollowingsIdLoadTask(this);
		task.execute(new Void[0]);
	}

	/**
	 * Builds the list only once, because adapter is set here; the footer row with its "more" text
	 * and spinner is added before setAdapter.
	 */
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
			final TextView emptyText = (TextView) findViewById(R.id.txt_empty);
			emptyText.setText(R.string.str_loading_online_following);

			// we don't want list's onclick highlight effect, so we set its
			// alpha value to 0
			listView.getSelector().setAlpha(0);
			listView.setOnItemClickListener(new FollowingsItemClickListener(
					this));
			footerView = getLayoutInflater().inflate(
					R.layout.message_extra_row_view, null);
			final TextView text = (TextView) footerView
					.findViewById(R.id.txt_extra);
			text.setText(R.string.str_more);
			progressBar = (ProgressBar) footerView
					.findViewById(R.id.progress_extra);
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * The visibility check ignores repeat taps while a page is loading; hideProgress makes the
	 * spinner invisible again.
	 */
	void startFetchMore(View v) {
		if (progressBar.getVisibility() != View.VISIBLE) {
			if (Log.D()) {
				Log.d(logTag, "startFetchMore");
			}
			progressBar.setVisibility(View.VISIBLE);
			loadRemoteUsers();
		}
	}

	final void hideProgress() {
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * True only when a member exists for userid on this channel and NoticeCache holds a notice for
	 * it; false when channel is null.
	 */
	private boolean isNoticeUser(String userid) {
		boolean result = false;
		if (Log.D()) {
			Log.d(logTag, "isNoticeItem channel = " + channel + ", userid = "
					+ userid);
		}
		if (channel != null) {
			final Member member = WeiboMessages.getMember(this, channel, userid);
			if (member != null
					&& NoticeCache.getNoticeForData((Context) this,
							(BaseData) member) != null)
				result = true;
		}
		return result;
	}

	void showActionMenu(View anchor) {
		if (Log.D()) {
			Log.d(logTag, "ActionMenu click.");
		}
		// Rows without the rail affordance view get no menu.
		View button = anchor.findViewById(R.id.context_rail_affordance);
		if (button == null) {
			return;
		}
		ImageUtils.setBackgroundResourceSafely(button,
				R.drawable.ic_list_rail_more_selected);
		ActionDialog dialog = new ActionDialog(anchor, handler);
		// A followed user gets a notice toggle plus unfollow; anyone else gets one item that opens
		// the channel picker.
		if (isFollowing()) {
			if(!isNoticeUser(currentUserId)){
				ActionMenuItem add_item = new ActionMenuItem();
				add_item.setTitle("特别关注");
				add_item.setOnClickListener(new FollowingsAddNoticeClickListener(this, dialog));
				dialog.addActionItem(add_item);
			}else{
				ActionMenuItem remove_item = new ActionMenuItem();
				remove_item.setTitle("取消特别关注");
				remove_item.setOnClickListener(new FollowingsCancelNoticeClickListener(this, dialog));
				dialog.addActionItem(remove_item);
			}
			ActionMenuItem destroy_item = new ActionMenuItem();
			destroy_item.setTitle("取消关注");
			destroy_item.setOnClickListener(new FollowingsDestroyFriendshipClickListener(this, dialog));
			dialog.addActionItem(destroy_item);
		} else {
			ActionMenuItem create_item = new ActionMenuItem();
			create_item.setTitle("加入关注");
			create_item.setOnClickListener(new FollowingsChannelPickerClickListener(this, dialog));
			dialog.addActionItem(create_item);
		}
		dialog.setAnimationStyle(3);
		dialog.setOnDismissListener(new FollowingsPopupDismissListener(this, button));
		dialog.showMenu();
	}

	private void addFriendship(Channel channel) {
		if (Log.D()) {
			Log.d(logTag, "createFriendship");
		}
		FollowingsCreateFriendshipTask task = new FollowingsCreateFriendshipTask(
				this, channel);
		task.execute(new String[0]);
	}

	/**
	 * Resolves each stored channel ID to a Channel and adds it to selectedChannels unless it is
	 * already there.
	 */
	private void loadSelectedChannels() {
		if (selectedChannelIds.size() > 0) {
			for (String selectChannelId : selectedChannelIds) {
				Channel channel = ChannelManager.getChannelById(this,
						selectChannelId);
				if (!selectedChannels.contains(channel))
					selectedChannels.add(channel);
			}
		}
	}

	/**
	 * With exactly one channel the follow goes straight to the current channel without a dialog;
	 * otherwise the picker lists every channel, preselects selectedChannels and reports back
	 * through FollowingsDialogCallback.
	 */
	final void showChannelPicker() {
		ArrayList<Channel> channels = ChannelManager.getChannels(this);
		if (channels.size() == 1) {
			if (!selectedChannels.contains(channel)) {
				selectedChannels.add(channel);
			}
			addToChannels(selectedChannels);
		} else {
			loadSelectedChannels();
			ArrayList<Object> chs = new ArrayList<Object>();
			chs.addAll(channels);
			NormalCustomDialogSelect dialog = new NormalCustomDialogSelect(
					this, R.string.title_dialog_channel,
					new FollowingsDialogCallback(this), chs, selectedChannels);
			dialog.show();
		}
	}

	/**
	 * Starts one FollowingsCreateFriendshipTask per Channel entry and skips other object types;
	 * two channels give two separate tasks.
	 */
	void addToChannels(final List<Object> selectedChannels) {
		if (Log.D()) {
			Log.d(logTag, "addToChannels");
		}

		if (selectedChannels.size() > 0)
			for (Object o : selectedChannels) {
				if (o instanceof Channel)
					addFriendship((Channel) o);
			}
	}

	/**
	 * Example: 20 rows with cursor -1 show the footer; an empty list or cursor 0 hides it.
	 */
	final void updateViews() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (userIds.size() == 0 || cursor == 0) {
			footerView.setVisibility(View.GONE);
		} else {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean initWithBundle(Bundle state) {
		boolean result = true;
		if (state != null) {
			currentUserId = state.getString("state_user_id");
			ownerId = state.getString("state_owner_id");
			channel = ChannelManager.getChannelById(this,
					state.getString("state_channel_id"));
			loading = state.getBoolean("state_is_loading", false);
			cursor = state.getInt("state_cursor");
			// A cursor of 0 is never saved, so 0 here means the key was missing; it becomes -1,
			// the first-page value.
			if (cursor == 0)
				cursor = -1;
			final ArrayList<String> list = state
					.getStringArrayList("state_userids_list");
			if (list != null) {
				for (String userid : list) {
					if (!userIds.contains(userid))
						userIds.add(userid);
				}
			}

			result = (ownerId != null && channel != null);
		} else {
			final Intent intent = getIntent();
			if (intent == null) {
				return false;
			}
			ownerId = intent.getStringExtra("ExtraUserId");
			channel = ChannelManager.getChannelById(this,
					intent.getStringExtra("ExtraChannelId"));

			result = (ownerId != null && channel != null);
		}
		return result;
	}

	final void launchUserDetail() {
		if (Log.D()) {
			Log.d(logTag, "launchUserDetail");
		}
		Intent intent = new Intent(this, UserDetail.class);
		intent.putExtra("ExtraUserId", currentUserId);
		intent.putExtra("ExtraChannelId", channel._id);
		startActivityForResult(intent, 0);
	}

	final void destroyFriendship() {
		if (Log.D()) {
			Log.d(logTag, "destroyFriendship");
		}
		FollowingsDestroyFriendshipTask task = new FollowingsDestroyFriendshipTask(
				this);
		task.execute(new String[0]);
	}

	/**
	 * Drops userid from both lists and redraws; an ID in neither list leaves them unchanged.
	 */
	void removeUser(String userid) {
		if (Log.D()) {
			Log.d(logTag, "removeUser userid = " + userid);
		}
		if (followingIds.contains(userid))
			followingIds.remove(userid);
		if (userIds.contains(userid))
			userIds.remove(userid);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing while the list is empty; otherwise it clears the rows, resets paging to -1 and
	 * reloads through the cache or network path.
	 */
	final void startRefresh() {
		if (Log.D()) {
			Log.d(logTag, "startRefresh");
		}
		if (userIds.size() > 0) {
			userIds.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			cursor = -1;
			loadFollowings();
		}
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();
		final Button but = (Button) findViewById(R.id.title_bar_right_button);
		but.setText(R.string.btn_refresh);
		but.setVisibility(View.VISIBLE);
		but.setOnClickListener(new FollowingsRefreshClickListener(this));
	}

	/**
	 * Deletes the stored notice first, then the member record; if no member is found, nothing
	 * changes.
	 */
	final void cancelNotice() {
		if (Log.D()) {
			Log.d(logTag, "cancelNotice");
		}
		Member member = WeiboMessages.getMember(this, channel, currentUserId);
		if (member != null) {
			NoticeCache
					.deleteNotice(this, NoticeCache.getNoticeForData((Context) this, (BaseData) member));
			MessageUtil.removeMember(this, member);
		}
	}

	/**
	 * Counterpart of cancelNotice: it adds the member record first, then a notice built from it.
	 */
	final void addNotice() {
		if (Log.D()) {
			Log.d(logTag, "addNotice channel = " + channel + ", currentUserId = " + currentUserId);
		}
		Member member = WeiboMessages.getMember(this, channel, currentUserId);
		if (Log.D()) {
			Log.d(logTag, "addNotice member = " + member);
		}
		if (member != null) {
			MessageUtil.addMember(this, member);
			NoticeCache.addNotice(this, NoticeCache.createNoticeFromMember(this, member));
		}
	}
}
