/*
 * Shows one folder's messages as a list of message ids, with a refresh header at list position 0
 * and a "more" footer after the last id. Fetches go to the activity's lifecycle helper, as fast
 * tasks for local data and slow tasks for online timeholes, and the callback objects report back
 * into this fragment. New ids are merged into msgIds by message time, or by forward or comment
 * count, and oldestTime and latestTime widen to match. The progress bars' visibility and tags
 * double as in-flight guards. saveState writes ids, bounds and the current message into a Bundle,
 * and restoreCachedState reads them back when the activity reopens the same folder.
 */
package com.rennozo.followings;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BasePageFragment;
import com.rennozo.Messages;
import com.rennozo.R;
import com.rennozo.adapter.MessageAdapter;
import com.rennozo.app.CommentMessage;
import com.rennozo.app.CommentsToMessage;
import com.rennozo.app.FlingMessagePopup;
import com.rennozo.app.NewMessage;
import com.rennozo.app.PrivateMessage;
import com.rennozo.app.UserDetail;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Folder;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.TaskItem;
import com.rennozo.data.Timehole;
import com.rennozo.data.Timeline;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.ui.ImgPopupWindow;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ClipboardUtil;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.FetchCallback;
import com.rennozo.util.IDialogCallback;
import com.rennozo.util.Log;
import com.rennozo.util.ReflectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

// MessageListFragment is a fragment representing a list of Messages.
public class MessageListFragment extends BasePageFragment {
	
	/**
	 * Set in onActivityCreated by casting the host, so the fragment only works inside a Messages
	 * activity.
	 */
	Messages activity;

	private View headerView;

	private View footerView;
	
	/**
	 * Its visibility is the guard in startFetchMore: while it shows, no second "more" fetch
	 * starts. Its tag holds oldestTime from when the fetch began.
	 */
	ProgressBar progressMore;

	/**
	 * Its plain tag holds latestTime from when a fetch began. Its attachProgress tag is 1 while a
	 * local first or fresh fetch runs and 2 while an online fresh fetch runs. stopFetchFresh
	 * clears both tags.
	 */
	ProgressBar progressFresh;

	/**
	 * Copied from startRefresh's newOnly argument, and cleared whenever startFetchFreshOnline
	 * finds nothing to fetch or a fetch already running.
	 */
	boolean freshPending;
	
	/**
	 * Puts the page number, folder type and name, notice type and target id into the arguments,
	 * and restoreStateList reads them back into fields and queryArgs. Both noticeItem and folder
	 * must be non-null. Retaining the instance keeps msgIds and the fetch state across
	 * configuration changes.
	 */
	static public MessageListFragment newInstance(int pageNum, NoticeItem noticeItem, Folder folder) {
		MessageListFragment f = new MessageListFragment();
		f.putIntArg(ARG_PAGE_NUMBER, pageNum);
		f.putIntArg(KEY_FOLDER_TYPE, folder.type);
		f.putStringArg(KEY_FOLDER_NAME, folder.name);
		f.putIntArg(KEY_NOTICE_TYPE, noticeItem.type);
		f.putStringArg(KEY_TARGET_ID, noticeItem.targetId);
		f.setRetainInstance(true);
		return f;
	}
	
	/**
	 * The loader result is not read; setCursor only destroys the loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setCursor(loader, data);
	}
	
	@Override
	public void onActivityCreated(Bundle state) {
		activity = (Messages)getActivity();
		// Read before the base class runs, so it holds the flag as it stood before
		// super.onActivityCreated.
		boolean loaderInited = loaderInitialized;
		super.onActivityCreated(state);

		fontSize = AppStatusUtil.getFontSize(activity);
		
		// The footer is built here and the header in createAdapter. Both count as rows, so message
		// i sits at list position i + 1 and the footer at msgIds.size() + 1.
		footerView = getLayoutInflater(state).inflate(R.layout.message_extra_row_view, null);
		TextView txtMore = (TextView)footerView.findViewById(R.id.txt_extra);
		txtMore.setText(R.string.str_more);
		progressMore = (ProgressBar)footerView.findViewById(R.id.progress_extra);
		listView.addFooterView(footerView);
		// Only a retained fragment that already had a loader sets the footer's visibility here. A
		// fresh one keeps the inflated default until refreshList runs.
		if (loaderInited) {
			if (msgIds.size() == 0) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
		}
		
		unreadFlag = CommonUtils.getConfigBoolean(activity, KEY_FLAG_UNREAD, false);
		activity.updateTitle(MessageListFragment.this, folderType, unreadFlag);
		
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.getSelector().setAlpha(0);
		if (Log.D()) Log.d(tag, "msgIds count=" + msgIds.size());
		// A matching saved page state restores the list without fetching. Otherwise a first fetch
		// starts.
		if (!restoreCachedState()) {
			startFetchFirst();
		}
	}
	
	/**
	 * Returns true only when the activity's current folder has this fragment's type and name, and
	 * a saved bundle holds a non-empty id list and query args.
	 */
	private boolean restoreCachedState() {
		Folder currentFolder = activity.currentFolder;
		if (currentFolder == null
				|| currentFolder.type != folderType
				|| currentFolder.name == null
				|| !currentFolder.name.equals(folderName)) {
			return false;
		}
		Bundle bundle = activity.savedPageState;
		if (bundle == null) {
			return false;
		}
		// Consumed as soon as the folder matches and a bundle exists, even if a later check
		// rejects it, so the same state is never applied twice.
		activity.savedPageState = null;
		ArrayList<String> savedIds = bundle.getStringArrayList(KEY_MSGIDS);
		if (savedIds == null || savedIds.size() == 0) {
			return false;
		}
		String[] cachedQueryArgs = bundle.getStringArray(KEY_QUERY_ARGS);
		if (cachedQueryArgs == null) {
			return false;
		}
		msgIds.clear();
		msgIds.addAll(savedIds);
		queryArgs = cachedQueryArgs;
		// The defaults are the same extremes the fields start with, so the first message compared
		// sets both bounds.
		oldestTime = bundle.getLong("state_oldest_time", Long.MAX_VALUE);
		latestTime = bundle.getLong("state_latest_time", Long.MIN_VALUE);
		currentMsgId = bundle.getString("state_cur_msg");
		if (currentMsgId != null) {
			int pos = msgIds.indexOf(currentMsgId);
			if (pos >= 0) {
				// One is added to skip the header row.
				getListView().setSelection(pos + 1);
			}
		}
		boolean flagPopup = bundle.getBoolean("state_is_popup", false);
		if (flagPopup) {
			// Posted so the quick popup reopens after the list has been laid out.
			listView.post(new ReloadRunnable(this));
		}
		return true;
	}
	
	private void cacheTimelines() {
		// Copies the active channels' timelines into timelinesByChannel before each redraw in
		// refreshList.
		ChannelManager.copyTimelines(activity, activity.getChannels(), timelinesByChannel);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps the adapter's saved position so onResume can restore it after the view is rebuilt.
		scrollPosition = ((MessageAdapter)adapter).position;
		if (Log.D()) Log.d(tag, "scrolltoPosition=" + scrollPosition);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		int position = getListView().getFirstVisiblePosition();
		// Position 0 is the header, so only a real scroll below it is written to the adapter.
		if (position > 0) {
			((MessageAdapter)adapter).position = position;
		}
		CommonUtils.putConfigBoolean(activity, KEY_FLAG_UNREAD, unreadFlag);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback in the quick popup is stopped when the fragment leaves the foreground.
		if (quickPopup != null && quickPopup.playing) {
			quickPopup.stopPlay();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (Log.D()) Log.d(tag, "scrolltoPosition=" + scrollPosition);
		// Applied only when still in range of the adapter, then reset to -1 so it is used once.
		if (scrollPosition >= 0 && scrollPosition < adapter.getCount()) {
			getListView().setSelection(scrollPosition);
			((MessageAdapter)adapter).position = scrollPosition;
			scrollPosition = -1;
		}
		// A changed font size redraws the rows and records the new size.
		if (fontSize != AppStatusUtil.getFontSize(activity)) {
			refreshList();
			fontSize = AppStatusUtil.getFontSize(activity);
		}
		
		// Folder 11 refreshes new items and redraws on every resume.
		if (folderType == 11) {
			startRefresh(true);
			refreshList();
		}
	}

	@Override
	protected void restoreStateList(Bundle bundle) {
		super.restoreStateList(bundle);
		// The passed bundle is only used by the base class. The fields come from the arguments set
		// in newInstance.
		bundle = getArguments();
		if (Log.D()) Log.d(tag, "restoreState bundle=" + bundle + ", queryArgs=" + queryArgs);
		if (bundle != null) {
			folderType = bundle.getInt(KEY_FOLDER_TYPE);
			folderName = bundle.getString(KEY_FOLDER_NAME);
			noticeType = bundle.getInt(KEY_NOTICE_TYPE);
			targetId = bundle.getString(KEY_TARGET_ID);
			// queryArgs holds the folder type, notice type, target id, null and the folder name,
			// in that order.
			queryArgs = new String[] {
					String.valueOf(folderType),
					String.valueOf(noticeType),
					targetId,
					null,
					folderName
			};
		}
	}

	@Override
	protected BaseAdapter createAdapter(Bundle savedInstanceState) {
		listView = getListView();
		
		// The header is added before the adapter is returned, so it always occupies position 0.
		headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.message_extra_status_view, null);
		headerView.setVisibility(View.VISIBLE);
		TextView txtRefresh = (TextView)headerView.findViewById(R.id.txt_extra);
		txtRefresh.setText(R.string.btn_refresh);
		
		showCacheStats();
		
		listView.addHeaderView(headerView);

		progressFresh = (ProgressBar)headerView.findViewById(R.id.progress_extra);

		// The adapter gets the activity's touch listener and lifecycle helper, so activity must
		// already be set when this runs.
		return new MessageAdapter(MessageListFragment.this, activity.getTouchListener(), activity.getLifecycleHelper());
	}
	
	public void showCacheStats() {
		// Cache statistics appear only in folder type 1, and only once the header exists.
		if (headerView != null && folderType == 1) {
			String stat = AppStatusUtil.getCacheStatsText(activity);
			TextView textStat = (TextView)headerView.findViewById(R.id.txt_stat);
			textStat.setVisibility(View.VISIBLE);
			textStat.setText(stat);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (Log.D()) Log.d(tag, "onCreateLoader pageNum=" + pageNum + " id=" + id);
		// No loader is created. Data arrives through the fetch callbacks instead.
		return null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (Log.D()) Log.d(tag, "onLoaderReset pageNum=" + pageNum);
	}

	@Override
	public void setCursor(Loader<Cursor> loader, Cursor data) {
		if (Log.D()) Log.d(tag, "onLoadFinished pageNum=" + pageNum);
		LoaderManager lm = getLoaderManager();
		// The finished loader is destroyed by id, so it does not deliver again.
		lm.destroyLoader(loader.getId());
	}
	
	/**
	 * Redraws after msgIds changes: caches timelines, notifies the adapter, hides the footer for
	 * an empty list and refreshes an open quick popup.
	 */
	final void refreshList() {
		if (Log.D()) Log.d(tag, "refreshList msgIds.size = " + msgIds.size() + ", adapter = " + adapter);
		cacheTimelines();
		adapter.notifyDataSetChanged();
		if (msgIds.size() == 0) {
			footerView.setVisibility(View.GONE);
		} else {
			footerView.setVisibility(View.VISIBLE);
		}
		if (quickPopup != null) {
			quickPopup.refreshList();
		}
	}
	
	public void scrollToTop() {
		if (Log.D()) Log.d(tag, "scrollToTop");
		getListView().setSelection(0);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (Log.D()) Log.d(tag, "onListItemClick id=" + id + ", f=" + this);
		// Position 0 is the header and anything past msgIds.size() is the footer. With 5 ids,
		// position 6 fetches more, and position 3 selects msgIds[2].
		if (position == 0) {
			startRefresh(false);
		} else if (position > msgIds.size()) {
			startFetchMore();
		} else {
			// A null entry in msgIds ignores the click.
			currentMsgId = msgIds.get(position - 1);
			if (currentMsgId == null) {
				return;
			}
			Object tag = v.getTag();
			// The row view's tag tells which part was tapped: 2 is the message, 3 the sender.
			if (tag instanceof Integer) {
				switch((Integer)tag) {
				case 2:
					if (currentMsgId != null) {
						// Since && binds tighter than ||, folders other than 10 and 11 always open
						// the message. In 10 and 11 the command panel toggles first, and the
						// message opens only if the toggle returns false. Otherwise the row is
						// scrolled into view.
						if (folderType != 11
								&& folderType != 10
								|| !((MessageAdapter)adapter).toggleCommandPanel(v, currentMsgId)) {
							launchViewMessage(currentMsgId);
						} else {
							scrollToMessage(v, position);
						}
					}
					break;
				case 3:
					launchUserDetail();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * When the tapped row is the only visible row and its top is at or above the list's top, the
	 * list scrolls by top - 1 pixels, and the adjustment runs again 150 ms later. A row that is
	 * last visible is smoothly scrolled fully into view.
	 */
	private void scrollToMessage(View v, int position) {
		int last = listView.getLastVisiblePosition();
		int first = listView.getFirstVisiblePosition();
		if (position == first) {
			if (position == first && first == last && v.getTop() <= 0) {
				listView.smoothScrollBy(v.getTop() - 1, 0);
				listView.postDelayed(new ScrollToPositionRunnable(MessageListFragment.this, position), 150);
			}
		} else if (position == last) {
			listView.smoothScrollToPosition(position);
		}
	}
	
	final void deletePrivateMessage() {
		if (Log.D()) Log.d(tag, "deletePrivateMessage");
		// Looks up the current message to name its sender in the prompt. The callback receives the
		// message and does the deletion if confirmed.
		UMessage msg = MessageUtil.getMessage(activity, folderType, currentMsgId);
		String message = "确定要删除与" + msg.nickName + "之间的所有对话?";
		IDialogCallback callback = new DeleteMessageDialogCallback(MessageListFragment.this, msg);
		Dialog dialog = CommonUtils.createCustomDialog(activity, "系统提示:", message, callback);
		dialog.show();
	}
	
	/**
	 * Deletes the given ids for one channel in a background task.
	 */
	void runBatchTask(Channel channel, UMessage msg, ArrayList<String> msgIds) {
		DeleteMessagesTask task = new DeleteMessagesTask(MessageListFragment.this, msgIds, channel, msg);
		task.execute();
	}
	
	private void launchPrivateMessage() {
		if (Log.D()) Log.d(tag, "launchPrivateMessage");
		Intent intent = new Intent(activity, PrivateMessage.class);
		intent.putExtra("ExtraPrivateMsgId", currentMsgId);
		// Request code 0. A result code of 100 makes onActivityResult reopen the quick popup.
		startActivityForResult(intent, 0);
	}
	
	final void startPrivateMsg() {
		if (Log.D()) Log.d(tag, "startPrivateMsg");
		UMessage msg = MessageUtil.getMessage(activity, folderType, currentMsgId);
		String userId = msg.senderInfo.user_id;
		Intent intent = new Intent(activity, NewMessage.class);
		// Launch mode 5 starts a new private message addressed to the current message's sender.
		intent.putExtra("extra_launch_mode", 5);
		intent.putExtra("ExtraUserId", userId);
		startActivity(intent);
	}

	private void launchUserDetail() {
		if (Log.D()) Log.d(tag, "launchUserDetail");
		Intent intent = new Intent(activity, UserDetail.class);
		UMessage msg = MessageUtil.getMessage(activity, folderType, currentMsgId);
		// The channel the message came from is passed along with the sender's id.
		Channel channel = ChannelManager.getChannelByMessage(activity, msg);
		intent.putExtra("ExtraChannelId", channel._id);
		intent.putExtra("ExtraUserId", msg.senderInfo.user_id);
		startActivityForResult(intent, 0);
	}
	
	void showImagePopup(UMessage msg, View anchor) {
		// A new image popup opens only while imgPopup is null, so two never stack.
		if (imgPopup == null) {
			String thumb = msg.getAttachThumbUrl();
			String middle = msg.getAttachMiddleUrl();
			String origin = msg.getAttachOriginUrl();
			Channel channel = ChannelManager.getChannelByMessage(activity, msg);
			imgPopup = new ImgPopupWindow(activity, channel, thumb, middle, origin, activity.getLifecycleHelper());
			imgPopup.setOnDismissListener(popupDismissListener);
			imgPopup.show(anchor);
		}
	}
	
	void deleteComment(final String uuid) {
		if (Log.D()) Log.d(tag, "deleteComment");
		// Confirmation comes first. The callback gets the comment's uuid and deletes it if
		// confirmed.
		IDialogCallback callback = new DeleteCommentCallback(MessageListFragment.this, uuid);
		Dialog dialog = CommonUtils.createCustomDialog(getActivity(), R.string.title_dialog, R.string.dialog_hint_delete_comment, callback);
		dialog.show();
	}
	
	void deleteMessage(String uuid) {
		if (Log.D()) Log.d(tag, "deleteMessage");
		// Same flow as deleteComment, but the callback removes a message.
		IDialogCallback callback = new DeleteQueueCallback(MessageListFragment.this, uuid);
		Dialog dialog = CommonUtils.createCustomDialog(getActivity(), R.string.title_dialog, R.string.dialog_hint_delete_message, callback);
		dialog.show();
	}
	
	/**
	 * favoriteChannels is cleared first, then channels whose account name appears anywhere in the
	 * stored selection string are preselected. With the preference off or at most one channel, the
	 * toggle applies to all channels without asking.
	 */
	void chooseFavoriteChannels(View v, String uuid) {
		ArrayList<Channel> channelList = ChannelManager.getChannels(activity);
		ArrayList<Object> channels = new ArrayList<Object>();
		channels.addAll(channelList);
		favoriteChannels.clear();
		String selected = CommonUtils.getConfigString(activity, KEY_FAVORITE_SELECTED_CHANNELS, null);
		if (selected != null) {
			for (Channel channel : channelList) {
				if (selected.contains(channel.getChannelAccountName())) {
					favoriteChannels.add(channel);
				}
			}
		}
		boolean needSelection = CommonUtils.getDefaultBoolean(activity, "checkbox_preference_favorite", false);
		if (!needSelection || channelList.size() <= 1) {
			toggleFavorite(v, uuid, channels);
		} else {
			// When no stored selection matched, the message's own channel is preselected so the
			// dialog never opens with nothing ticked.
			if (favoriteChannels.size() == 0) {
				UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
				Channel channel = ChannelManager.getChannelByMessage(activity, msg);
				favoriteChannels.add(channel);
			}
			FavoriteDialogCallback dialogCallback = new FavoriteDialogCallback(MessageListFragment.this,
					v, uuid);
			new NormalCustomDialogSelect(activity, R.string.title_dialog_channel, dialogCallback,
					channels, favoriteChannels).show();
		}
	}
	
	/**
	 * Does nothing if the message cannot be found. The current favorite state only picks the
	 * spinner text, and the task does the toggle while the spinner is shown.
	 */
	void toggleFavorite(View v, String uuid, ArrayList<Object> channels) {
		if (Log.D()) Log.d(tag, "toggleFavorite uuid=" + uuid);
		UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
		if (msg != null) {
			boolean isFavorite = MessageUtil.isFavorite(msg);
			int desc;
			if (isFavorite) {
				desc = R.string.str_unsetting_favorite;
			} else {
				desc = R.string.str_setting_favorite;
			}
			BackgroundTask<Void, Integer, Boolean> favoriteTask =
				new FavoriteToggleTask(MessageListFragment.this, uuid,
						channels, v);
			progressDlg = ProgressDlg.createSpinnerDlg(activity, desc, favoriteTask);
			progressDlg.show();
			favoriteTask.execute();
		}
	}
	
	/**
	 * Uses runOnUiThread for its toasts, so it can run off the UI thread. isFavorite true sets the
	 * favorite as task type 1, and false cancels it as type 2. A null uuid or channel list does
	 * nothing.
	 */
	void runFavoriteTask(String uuid, ArrayList<Object> channels, boolean isFavorite) {
		if (uuid == null || channels == null) {
			return;
		}
		// The task id is derived from the uuid, so every toggle of one message uses the same id.
		String favoriteId = "togglefav_" + uuid;
		TaskItem item = new TaskItem();
		item.id = favoriteId;
		item.content = uuid;
		int msgRes = 0;
		if (isFavorite) {
			item.taskType = 1;
			msgRes = R.string.alert_set_favorite;
		} else {
			item.taskType = 2;
			msgRes = R.string.alert_cancel_favorite;
		}
		int result;
		result = MessageUtil.processTask(activity, folderType, item, channels);
		// A result of 1 means the change went through. Any other result queues it and shows a
		// network error.
		if (result == 1) {
			activity.runOnUiThread(new ToastRunnable(MessageListFragment.this, msgRes));
		} else {
			// queue the change per channel for a later retry
			UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
			for (Object obj : channels) {
				if (obj instanceof Channel) {
					Channel channel = (Channel)obj;
					if (item.taskType == 1) {
						TaskQueueManager.getInstance(activity).addFavoriteTaskType15(activity,
								channel._id, msg.innerId, msg.body);
					} else {
						TaskQueueManager.getInstance(activity).addFavoriteTaskType16(activity,
								channel._id, msg.innerId, msg.body);
					}
				}
			}
			activity.runOnUiThread(new NetworkErrorToastRunnable(MessageListFragment.this));
		}
	}
	
	final void launchRepost(String uuid) {
		if (Log.D()) Log.d(tag, "launchRepostMessage uuid=" + uuid);
		UMessage msg = MessageUtil.getMessage(getActivity(), folderType, uuid);
		Intent intent = new Intent(activity, NewMessage.class);
		// Launch mode 3 opens the editor as a repost of this message.
		intent.putExtra("extra_launch_mode", 3);
		intent.putExtra("extra_folder_type", folderType);
		intent.putExtra("extra_msg_id", uuid);
		// Only a message that is itself a repost gets prefilled text, quoting its author's
		// nickname and body.
		if (msg != null && msg.orgMsg != null) {
			String repost = "//@" + msg.nickName + " " + msg.body;
			intent.putExtra("extra_repost_string", repost);
		}
		startActivity(intent);
	}
	
	final void launchComment(String uuid) {
		// Replies to a comment: extra_msg_id is the original message's inner id, ExtraCommentId is
		// this comment's. Both msg and msg.orgMsg must be non-null.
		UMessage msg = MessageUtil.getMessage(getActivity(), folderType, uuid);
		String replyTo = "回复 " + msg.nickName + ":";
        Channel channel = ChannelManager.getChannelByMessage(getActivity(), msg);
		Intent intent = new Intent(activity, CommentMessage.class);
		intent.putExtra("extra_msg_id", msg.orgMsg.innerId);
		intent.putExtra("ExtraMode", 2);
		intent.putExtra("ExtraCommentId", msg.innerId);
		intent.putExtra("ExtraChannelId", channel._id);
		intent.putExtra("ExtraReplyMessage", replyTo);
		activity.startActivity(intent);
	}
	
	final void launchCommentsToMessage(String uuid) {
		UMessage msg = MessageUtil.getMessage(getActivity(), folderType, uuid);
		String msgId = msg.innerId;
		Channel channel = ChannelManager.getChannelByMessage(getActivity(), msg);
		Intent intent = new Intent(activity, CommentsToMessage.class);
		intent.putExtra("extra_msg_id", msgId);
		// For a repost, the repost's author and body are passed along with the target message id.
		if (msg.orgMsg != null) {
			String message = "@" + msg.nickName + ":" + msg.body;
			intent.putExtra("ExtraRepostMessage", message);
		}
        intent.putExtra("ExtraChannelId", channel._id);
		activity.startActivity(intent);
	}
	
	/**
	 * The uuid is only logged. Both paths act on currentMsgId.
	 */
	final void launchViewMessage(String uuid) {
		if (Log.D()) Log.d(tag, "lauchViewMessage uuid=" + uuid);
		if (folderType != 11) {
			showQuickPopup();
		} else {
			launchPrivateMessage();
		}
	}
	
	public void selectMessage(String uuid) {
		currentMsgId = uuid;
		int pos = msgIds.indexOf(currentMsgId);
		if (pos < msgIds.size()) {
			// One is added for the header row.
			getListView().setSelection(pos + 1);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (Log.D()) Log.d(tag, "onActivityResult resultCode = " + resultCode);
		// Result code 100 from a launched activity reopens the quick popup.
		if (resultCode == 100) {
			showQuickPopup();
		}
	}
	
	/**
	 * With no current message, the first visible row, less the header row and clamped into msgIds,
	 * selects the message.
	 * OutOfMemoryError is reported to AppStatusUtil; other failures are only logged.
	 */
	public void showQuickPopup() {
		if (quickPopup == null) {
			if (currentMsgId == null) {
				// First visible position 0 is the header, giving -1, which the clamp turns into
				// index 0. Position 12 with 10 ids clamps to index 9.
				int position = getListView().getFirstVisiblePosition() - 1;
				currentMsgId = msgIds.get(Math.max(0, Math.min(position, msgIds.size() - 1)));
			}
			try {
				// Opens only if no quick popup exists. The listener set next handles its
				// dismissal.
				quickPopup = new FlingMessagePopup(activity, R.id.btn_invisible, currentMsgId, activity.getLifecycleHelper(), 1, folderType);
				quickPopup.setOnDismissListener(quickDismissListener);
				quickPopup.show(listView);
			} catch(OutOfMemoryError ex) {
				AppStatusUtil.onMemoryOverflow(activity);
				Log.e(tag, "OutOfMemoryError", ex);
			} catch(Exception ex) {
				Log.e(tag, "Exception", ex);
			}
		}
	}
	
	/**
	 * Built once and reused. The item ids 11, 12 and 13 are the commands doShareCommand handles.
	 */
	private ArrayList<TagActionItem> buildShareItems() {
		if (shareItems == null) {
			Resources r = activity.getResources();
			shareItems = new ArrayList<TagActionItem>(3);
			TagActionItem item = new TagActionItem(11);
			item.setTitle(r.getString(R.string.btn_share_sms));
			item.setOnClickListener(shareItemClickListener);
			shareItems.add(item);
			item = new TagActionItem(12);
			item.setTitle(r.getString(R.string.btn_share_email));
			item.setOnClickListener(shareItemClickListener);
			shareItems.add(item);
			item = new TagActionItem(13);
			item.setTitle(r.getString(R.string.btn_share_copy));
			item.setOnClickListener(shareItemClickListener);
			shareItems.add(item);
		}
		return shareItems;
	}

	void showShareMenu(View v) {
		if (Log.D()) Log.d(tag, "showFloatMenuShare");
		ArrayList<TagActionItem> items = buildShareItems();
		if (items != null && items.size() > 0) {
			// The menu is anchored on the row's share button. A row without one shows no menu.
			ImageView btnShare = (ImageView)v.findViewById(R.id.btn_share);
			if (Log.D()) Log.d(tag, "showFloatMenuShare btnShare = " + btnShare);
			if (btnShare != null) {
				// A new menu is built on each call and kept in shareMenu.
				shareMenu = new VerticalQuickAction(btnShare, handler);
				for (int i = 0, size = items.size(); i < size; i++) {
					TagActionItem item = items.get(i);
					shareMenu.addActionItems(item);
				}
				shareMenu.setOnDismissListener(new ActionPopupDismissListener(MessageListFragment.this));
				shareMenu.show();
			}
		}
	}
	
	void doShareCommand(int cmd) {
		if (Log.D()) Log.d(tag, "doFloatCmd cmd=" + cmd);
		// The command ids match those given to the items in buildShareItems.
		switch(cmd) {
		case 11:
			startShareSms();
			break;
		case 12:
			startShareEmail();
			break;
		case 13:
			copyToClipboard();
			break;
		default:
			break;
		}
	}

	private void copyToClipboard() {
		if (Log.D()) Log.d(tag, "copyToClipboard");
		// Copies the current message's text. The toast shows only if the copy succeeded.
		UMessage msg = MessageUtil.getMessage(activity, folderType, currentMsgId);
		String text = MessageUtil.buildMessageText(msg);
		if (text != null && ClipboardUtil.copyText(activity, text)) {
			Toast.makeText(activity, R.string.str_clipboard, Toast.LENGTH_SHORT).show();
		}
	}

	private void startShareSms() {
		if (Log.D()) Log.d(tag, "startShareSms");
		UMessage msg = MessageUtil.getMessage(activity, folderType, currentMsgId);
		String text = MessageUtil.buildMessageText(msg);
		if (text != null) {
			// Opens the SMS composer with the text as its body. Without a handler, a toast is
			// shown instead of a crash.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("sms_body", text);
			intent.setType("vnd.android-dir/mms-sms");
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException ex) {
				Toast.makeText(activity, R.string.str_unsupported, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void startShareEmail() {
		if (Log.D()) Log.d(tag, "startShareEmail");
		UMessage msg = MessageUtil.getMessage(activity, folderType, currentMsgId);
		String text = MessageUtil.buildShareText(msg);
		if (text != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The recipient list holds one empty address, so the user fills it in.
			String[] addrs = {""};
			intent.putExtra(Intent.EXTRA_EMAIL, addrs);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享微博");
			intent.setType("message/rfc822");
			String thumb = msg.getAttachThumbUrl();
			// When the message's thumbnail is cached as a file, it is attached and the type
			// becomes image/jpeg. Otherwise only text is sent.
			if (thumb != null) {
				String filename = CacheStore.getInstance(getActivity()).getImage(thumb);
				if (filename != null) {
					String fullFileName = CommonUtils.getImageDir() + filename;
					if (Log.D()) Log.d(tag, "startShareEmail fullFileName = " + fullFileName);
					File attachment = new File(fullFileName);
					if (attachment.exists()) {
						if (Log.D()) Log.d(tag, "startShareEmail exists fullFileName = " + fullFileName);
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
						intent.setType("image/jpeg");
					}
				}
			}
			// A chooser lets the user pick the mail app. The fallback toast covers the case where
			// no app can send.
			intent = Intent.createChooser(intent, "请选择发送邮件程序");
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException ex) {
				Toast.makeText(activity, R.string.str_unsupported, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * In unread mode a refresh is a full first fetch. Otherwise a fresh fetch starts only when the
	 * header progress is hidden, so taps during a fetch are ignored.
	 */
	public void startRefresh(boolean newOnly) {
		if (Log.D()) Log.d(tag, "startRefresh flagUnread = " + unreadFlag + ", folderType = " + folderType);
		scrollToTop();
		showCacheStats();
		if (unreadFlag) {
			startFetchFirst();
		} else {
			freshPending = newOnly;
			if (progressFresh.getVisibility() != View.VISIBLE) {
				progressFresh.setVisibility(View.VISIBLE);
				// Records the newest time at the start and marks the local fetch as state 1. Those
				// tags make startFetchFirst return early.
				progressFresh.setTag(Long.valueOf(latestTime));
				progressFresh.setTag(R.id.attachProgress, Integer.valueOf(1));
				// A random uuid makes each task name unique, so repeated refreshes never clash by
				// name.
				activity.getLifecycleHelper().addFastFetchTask("task_fetch_fresh" + pageNum + CommonUtils.generateUuid(), null, freshCallback);
			}
		}
	}

	public void startFetchFirst() {
		if (Log.D()) Log.d(tag, "startFetchFirst page=" + pageNum);
		scrollToTop();
		Object progressState = progressFresh.getTag(R.id.attachProgress);
		// State 1 means a local first or fresh fetch is already running. State 2, an online fetch,
		// does not block.
		if (progressState != null && ((Integer)progressState).intValue() == 1) {
			return;
		}
		progressFresh.setVisibility(View.VISIBLE);
		progressFresh.setTag(Long.valueOf(latestTime));
		progressFresh.setTag(R.id.attachProgress, Integer.valueOf(1));
		if (Log.D()) Log.d(tag, "startFetchFirst addFastTask page=" + pageNum);
		// The unread flag goes to the task as its argument, so the first fetch follows the current
		// mode.
		activity.getLifecycleHelper().addFastFetchTask("task_fetch_first" + pageNum + CommonUtils.generateUuid(), Boolean.valueOf(unreadFlag), firstCallback);
	}

	public void startFetchMore() {
		// A visible footer progress means a "more" fetch is already running.
		if (progressMore.getVisibility() == View.VISIBLE) {
			return;
		}
		if (Log.D()) Log.d(tag, "startFetchMore");
		progressMore.setVisibility(View.VISIBLE);
		progressMore.setTag(Long.valueOf(oldestTime));
		activity.getLifecycleHelper().addFastFetchTask("task_fetch_more" + pageNum + CommonUtils.generateUuid(), null, moreCallback);
	}
	
	/**
	 * True at the first id not already listed. In unread mode, read messages do not count. A
	 * null list or null ids give false.
	 */
	boolean hasNewMessages(ArrayList<String> msgIds) {
		boolean ret = false;
		if (msgIds != null) {
			for (int i = 0, size = msgIds.size(); i < size; i++) {
				String uuid = msgIds.get(i);
				if (uuid != null) {
					if (!unreadFlag) {
						if (!this.msgIds.contains(uuid)) {
							ret = true;
							break;
						}
					} else {
						if (!this.msgIds.contains(uuid)) {
							UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
							if (!MessageUtil.isRead(msg)) {
								ret = true;
								break;
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Adds each unknown id that resolves to a message, ordered by forward or comment count,
	 * largest first, and returns how many were added. With counts [9,5,2] and a new count of 6,
	 * findInsertPosition returns 0 and findInsertIndexAsc inserts at 1, giving [9,6,5,2].
	 */
	int insertMessages(ArrayList<String> msgIds, int findMode) {
		int insertPosition = -1;
		int addCount = 0;
		for (int i = 0, size = msgIds.size(); i < size; i++) {
			String uuid = msgIds.get(i);
			if (!this.msgIds.contains(uuid)) {
				UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
				if (msg != null) {
					// Only the first new message searches the whole list. Each later one searches
					// from just after the previous insert, so it never lands above an earlier one.
					if (insertPosition == -1) {
						insertPosition = findInsertPosition(msg, findMode);
					}
					insertPosition = findInsertIndexAsc(insertPosition, msg);
					addCount++;
					
					updateForwardCommentRange(msg);
					
				}
			}
		}
		return addCount;
	}

	void updateForwardCommentRange(UMessage msg) {
		// For target 112 the bounds track forward counts and for 113 comment counts, sharing the
		// fields used for times. Any other target leaves them unchanged.
		if (String.valueOf(112).equals(targetId)) {
			if (msg.countForward < oldestTime) {
				oldestTime = msg.countForward;
			}
			if (msg.countForward > latestTime) {
				latestTime = msg.countForward;
			}
		} else if (String.valueOf(113).equals(targetId)) {
			if (msg.countComment < oldestTime) {
				oldestTime = msg.countComment;
			}
			if (msg.countComment > latestTime) {
				latestTime = msg.countComment;
			}
		}
	}

	/**
	 * Hides the footer progress and clears its tag, so startFetchMore can run again, and resets
	 * the "more" fetch type.
	 */
	final void stopFetchMore() {
		if (Log.D()) Log.d(tag, "stopFetchMore");
		progressMore.setVisibility(View.INVISIBLE);
		progressMore.setTag(null);
		fetchTypeMore = 0;
	}
	
	/**
	 * Clearing the attachProgress tag lets startFetchFirst run again. The activity's refresh
	 * button and progress bar are also reset.
	 */
	final void stopFetchFresh() {
		if (Log.D()) Log.d(tag, "stopFetchFresh");
		progressFresh.setVisibility(View.INVISIBLE);
		progressFresh.setTag(null);
		progressFresh.setTag(R.id.attachProgress, null);
		fetchTypeFresh = 0;
		activity.refreshButton.setVisibility(View.VISIBLE);
		activity.progressBar.setVisibility(View.GONE);
	}

	/**
	 * In ADD_TO_HEADER mode, scans from the end for the last message whose count is at least the
	 * new one, and returns its index, or -1 for the very top. With [9,5,2] and 6 it stops at index
	 * 0. The other mode returns the index just before the first count at or below the new one, or
	 * the last index if none is.
	 */
	private int findInsertPosition(UMessage msg, int pos) {
		int position = -1;
		
		if (pos == ADD_TO_HEADER) {
			for (int i = msgIds.size() - 1; i >= 0; i--) {
				String uuid = msgIds.get(i);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, uuid);
				if (existingMsg != null) {
					if (String.valueOf(112).equals(targetId)) {
						if (msg.countForward <= existingMsg.countForward) {
							position = i;
							break;
						}
					} else if (String.valueOf(113).equals(targetId)) {
						if (msg.countComment <= existingMsg.countComment) {
							position = i;
							break;
						}
					}
				}
			}
		} else {
			for (int i = 0, size = msgIds.size(); i < size; i++) {
				String uuid = msgIds.get(i);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, uuid);
				if (existingMsg != null) {
					if (String.valueOf(112).equals(targetId)) {
						if (msg.countForward >= existingMsg.countForward) {
							return i - 1;
						}
					} else if (String.valueOf(113).equals(targetId)) {
						if (msg.countComment >= existingMsg.countComment) {
							return i - 1;
						}
					}
				}
			}
			// No existing message had a lower or equal count, so the new message goes after the
			// last one.
			position = this.msgIds.size() - 1;
		}

		return position;
	}

	private void insertIdAt(int position, UMessage msg) {
		this.msgIds.add(position, msg._id);
	}

	private void insertUuidAt(int position, UMessage msg, String uuid) {
		// Folder 11 stores the incoming uuid, while other folders store the message's _id.
		if (folderType == 11) {
			this.msgIds.add(position, uuid);
		} else {
			this.msgIds.add(position, msg._id);
		}
	}

	/**
	 * The only synchronized member. It removes one occurrence of the id.
	 */
	final synchronized void removeMessage(String uuid) {
		msgIds.remove(uuid);
	}
	
	void appendId(UMessage msg) {
		this.msgIds.add(msg._id);
	}

	private void appendUuid(UMessage msg, String uuid) {
		if (folderType == 11) {
			this.msgIds.add(uuid);
		} else {
			this.msgIds.add(msg._id);
		}
	}

	/**
	 * Scans forward from idx + 1 and inserts before the first message whose count is at or below
	 * the new one, returning the index used. If nothing qualifies, or idx + 1 is already past the
	 * end, the message is appended.
	 */
	private int findInsertIndexAsc(int idx, UMessage msg) {
		final int size = msgIds.size();
		int i = idx + 1;
		if (i < size) {
			for (int pos = i; pos < size; pos++) {
				String uuid = msgIds.get(pos);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, uuid);
				if (existingMsg != null) {
					if (String.valueOf(112).equals(targetId)) {
						if (msg.countForward >= existingMsg.countForward) {
							insertIdAt(pos, msg);
							return pos;
						}
					} else if (String.valueOf(113).equals(targetId)) {
						if (msg.countComment >= existingMsg.countComment) {
							insertIdAt(pos, msg);
							return pos;
						}
					}
				}
			}
			appendId(msg);
			return size;
		} else {
			appendId(msg);
		}
		return i;
	}

	final void startFetchMoreOnline() {
		if (Log.D()) Log.d(tag, "startFetchMoreOnline");
		// A null list means this folder or notice type has no online "more" fetch, so the footer
		// is simply reset.
		ArrayList<Timehole> holes = buildMoreTimeholes();
		if (holes == null) {
			stopFetchMore();
		} else {
			activity.getLifecycleHelper().addSlowFetchTask("task_fetch_more_online" + pageNum + CommonUtils.generateUuid(), holes, moreOnlineCallback);
		}
	}
	
	final void startFetchFreshOnline() {
		if (Log.D()) Log.d(tag, "startFetchFreshOnline");
		Object tag = progressFresh.getTag(R.id.attachProgress);
		// State 2 means an online fresh fetch is already running, so this call only clears
		// freshPending.
		if (tag != null && ((Integer)tag).intValue() == 2) {
			freshPending = false;
			return;
		}
		ArrayList<Timehole> holes = buildFreshTimeholes();
		if (holes == null || holes.size() == 0) {
			stopFetchFresh();
			freshPending = false;
		} else {
			// Marks state 2 before queuing. Online fresh results go to the same timehole callback
			// as "more".
			progressFresh.setTag(R.id.attachProgress, Integer.valueOf(2));
			activity.getLifecycleHelper().addSlowFetchTask("task_fetch_fresh_online" + pageNum + CommonUtils.generateUuid(), holes, moreOnlineCallback);
		}
	}

	/**
	 * Maps the folder to a fetch type: 1→1, 9→3, 10→5, 11→2, 2→6. Other folders and notice type
	 * 105 give null. A hole from a channel not in the list also gives null.
	 */
	private ArrayList<Timehole> buildMoreTimeholes() {
		ArrayList<Timehole> holes = new ArrayList<Timehole>();
		if (folderType == 1) {
			fetchTypeMore = 1;
		} else if (folderType == 9) {
			fetchTypeMore = 3;
		} else if (folderType == 10) {
			fetchTypeMore = 5;
		} else if (folderType == 11) {
			fetchTypeMore = 2;
		} else if (folderType == 2) {
			fetchTypeMore = 6;
		} else {
			return null;
		}
		if (noticeType == 105) {
			holes = null;
		} else {
			ArrayList<Channel> channels = activity.getChannels();
			if (channels == null) {
				holes = null;
			} else {
				Timehole hole = ChannelManager.getMoreFetchHole(activity, channels, channelIndexMore, fetchTypeMore, oldestTime, noticeType);
				if (hole != null) {
					int index = findChannelIndex(channels, hole.channelId);
					if (index < 0) {
						return null;
					} else {
						// The hole's channel index and fetch type are kept for the next call to
						// ChannelManager.
						channelIndexMore = index;
						fetchTypeMore = hole.fetchType;
					}
				}
				holes.add(hole);
				// Folder 11 also asks for a fresh hole of fetch type 8 from latestTime along with
				// the older one.
				if (folderType == 11) {
					holes.add(ChannelManager.getFreshFetchHole(activity, channels, channelIndexFresh, 8, latestTime, noticeType));
				}
			}
		}
		return holes;
	}
	
	/**
	 * Returns the first channel whose _id equals the given id, skipping null channels and ids, or
	 * -1 if none match.
	 */
	private int findChannelIndex(ArrayList<Channel> channels, String channelId) {
		for (int i = 0, size = channels.size(); i < size; i++) {
			Channel channel = channels.get(i);
			if (channel != null && channel._id != null && channel._id.equals(channelId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Mirrors buildMoreTimeholes, but starts from latestTime and tracks channelIndexFresh and
	 * fetchTypeFresh.
	 */
	private ArrayList<Timehole> buildFreshTimeholes() {
		ArrayList<Timehole> holes = new ArrayList<Timehole>();
		if (folderType == 1) {
			fetchTypeFresh = 1;
		} else if (folderType == 9) {
			fetchTypeFresh = 3;
		} else if (folderType == 10) {
			fetchTypeFresh = 5;
		} else if (folderType == 11) {
			fetchTypeFresh = 2;
		} else if (folderType == 2) {
			fetchTypeFresh = 6;
		} else {
			return null;
		}
		if (noticeType == 105) {
			holes = null;
		} else {
			ArrayList<Channel> channels = activity.getChannels();
			if (channels == null) {
				holes = null;
			} else {
				Timehole hole = ChannelManager.getFreshFetchHole(activity, channels, channelIndexFresh, fetchTypeFresh, latestTime, noticeType);
				if (hole != null) {
					int index = findChannelIndex(channels, hole.channelId);
					if (index < 0) {
						return null;
					} else {
						channelIndexFresh = index;
						fetchTypeFresh = hole.fetchType;
					}
				}
				holes.add(hole);
				if (folderType == 11) {
					holes.add(ChannelManager.getFreshFetchHole(activity, channels, channelIndexFresh, 8, latestTime, noticeType));
				}
			}
		}
		return holes;
	}

	/**
	 * Like insertMessages, but ordered by message time, and it returns the number added.
	 */
	int replaceMessages(ArrayList<String> msgIds, int findMode) {
		int originalSize = this.msgIds.size();
		if (folderType == 11) {
			// Folder 11 is rebuilt from scratch each time, so every id counts as added again.
			this.msgIds.clear();
		}
		int insertPosition = -1;
		int addCount = 0;
		for (int i = 0, size = msgIds.size(); i < size; i++) {
			String uuid = msgIds.get(i);
			if (!this.msgIds.contains(uuid)) {
				UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
				if (msg != null) {
					if (insertPosition == -1) {
						insertPosition = findReplaceIndex(msg, findMode);
					}
					insertPosition = insertUuidAfterByTime(insertPosition, msg, uuid);
					addCount++;
					
					updateTimeRange(msg);
					
				}
			}
		}
		if (folderType == 11) {
			// If the rebuilt list counts as many additions as there were ids before, none are
			// treated as new. For example, 20 ids before and 20 re-added give 0.
			if (addCount == originalSize) {
				addCount = 0;
			}
		}
		return addCount;
	}
	
	/**
	 * Same search as findInsertPosition, using message time instead of a count.
	 */
	private int findReplaceIndex(UMessage msg, int pos) {
		if (pos == ADD_TO_HEADER) {
			for (int i = msgIds.size() - 1; i >= 0; i--) {
				String uuid = msgIds.get(i);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, uuid);
				if (existingMsg != null) {
					if (msg.messageTime <= existingMsg.messageTime) {
						return i;
					}
				}
			}
			return -1;
		} else {
			for (int i = 0, size = msgIds.size(); i < size; i++) {
				String uuid = msgIds.get(i);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, uuid);
				if (existingMsg != null) {
					if (msg.messageTime >= existingMsg.messageTime) {
						return i - 1;
					}
				}
			}
			return this.msgIds.size() - 1;
		}
	}
	
	/**
	 * Merges a loaded gap into the list and keeps the user's place. Only messages passing
	 * matchesNotice are added, and the toast and repositioning happen only if at least one was
	 * added.
	 */
	void loadTimehole(String msgId, ArrayList<String> ids, int position) {
		if (ids != null) {
			// The anchor is the listed message the gap was loaded from, or -1 when it is absent.
			int anchorPos = (msgId != null) ? msgIds.indexOf(msgId) : -1;
			// The header row is subtracted. With no selection, the first visible row is used
			// instead.
			int last = getListView().getSelectedItemPosition() - 1;
			if (last < 0) {
				last = getListView().getFirstVisiblePosition() - 1;
			}
			// keep the anchor selected only when it lies above the visible position
			int selectPos = (anchorPos >= 0 && anchorPos <= last) ? anchorPos : -1;
			int updated = 0;
			int insertPosition = anchorPos;
			for (int i = 0, size = ids.size(); i < size; i++) {
				String uuid = ids.get(i);
				if (!msgIds.contains(uuid)) {
					UMessage msg = MessageUtil.getMessage(activity, folderType, uuid);
					if (MessageUtil.matchesNotice(activity, folderType, noticeType, targetId, msg, unreadFlag)) {
						// Without an anchor, the first new message's place is found from the top
						// in header mode.
						if (insertPosition == -1) {
							insertPosition = findReplaceIndex(msg, ADD_TO_HEADER);
						}
						insertPosition = insertAfterByTime(insertPosition, msg);
						updateTimeRange(msg);
						updated++;
					}
				}
			}
			refreshList();
			if (updated != 0) {
				if (selectPos >= 0) {
					getListView().setSelection(selectPos + 1);
				} else {
					// New rows above the old viewpoint push it down. With no anchor, position 4
					// and 3 rows added, the selection moves to 7 to keep the same rows in view.
					if (anchorPos < position) {
						getListView().setSelection(position + updated);
					} else {
						getListView().setSelection(position);
					}
				}
				Toast.makeText(activity, R.string.str_timehole_loaded, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Widens oldestTime and latestTime to cover this message's time.
	 */
	void updateTimeRange(UMessage msg) {
		if (msg.messageTime < oldestTime) {
			oldestTime = msg.messageTime;
		}
		if (msg.messageTime > latestTime) {
			latestTime = msg.messageTime;
		}
	}

	/**
	 * Time-ordered version of findInsertIndexAsc. The new message goes before the first one at or
	 * below its time, newest first.
	 */
	private int insertAfterByTime(int idx, UMessage msg) {
		final int size = msgIds.size();
		int i = idx + 1;
		if (i < size) {
			for (int pos = i; pos < size; pos++) {
				String uuid = msgIds.get(pos);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, uuid);
				if (existingMsg != null) {
					if (msg.messageTime >= existingMsg.messageTime) {
						insertIdAt(pos, msg);
						return pos;
					}
				}
			}
			appendId(msg);
			return size;
		} else {
			appendId(msg);
		}
		return i;
	}

	/**
	 * Same as insertAfterByTime, except folder 11 stores the incoming uuid instead of the
	 * message's _id.
	 */
	private int insertUuidAfterByTime(int idx, UMessage msg, String uuid) {
		final int size = msgIds.size();
		int i = idx + 1;
		if (i < size) {
			for (int pos = i; pos < size; pos++) {
				String key = msgIds.get(pos);
				UMessage existingMsg = MessageUtil.getMessage(activity, folderType, key);
				if (existingMsg != null) {
					if (msg.messageTime >= existingMsg.messageTime) {
						insertUuidAt(pos, msg, uuid);
						return pos;
					}
				}
			}
			appendUuid(msg, uuid);
			return size;
		} else {
			appendUuid(msg, uuid);
		}
		return i;
	}

	public void toggleUnread() {
		// The new mode is saved at once and the list is fetched again to match it.
		unreadFlag = !unreadFlag;
		CommonUtils.putConfigBoolean(activity, KEY_FLAG_UNREAD, unreadFlag);
		startFetchFirst();
	}

	public boolean isFastScrollerActive() {
		return ReflectionUtils.isScrollerActive(scrollHelper);
	}

	public void showPopupAtFirst() {
		if (quickPopup == null) {
			int size = msgIds.size();
			if (size == 0) {
				return;
			}
			// Subtracts the header row, then clamps into msgIds before picking the popup's
			// message.
			int position = listView.getFirstVisiblePosition() - 1;
			if (position < 0) {
				position = 0;
			} else if (position >= size) {
				position = position - 1;
			}
			currentMsgId = msgIds.get(position);
			showQuickPopup();
		}
	}
	
	public boolean isFullScreen() {
		return activity.isFullScreen();
	}
	
	public void enterFullScreen() {
		activity.enterFullScreen();
	}

	/** Clears the new-message marker on this folder's tab and cancels its notification. */
	final void clearNewFlag() {
		if (Log.D()) Log.d(tag, "remove newMsg flag");
		ArrayList<Tab> tabs = activity.tabs;
		if (tabs != null) {
			int size = tabs.size();
			// Folder 9 maps to tab 1, 10 to tab 2 and 11 to tab 3, and each needs that many tabs
			// present. Every case removes the tab's icon, clears the matching pending flag and
			// cancels notification 999.
			if (folderType == 9) {
				if (size >= 2) {
					tabs.get(1).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					AppStatusUtil.setHasMentionMsg(activity, false);
					((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(999);
				}
			} else if (folderType == 10) {
				if (size >= 3) {
					tabs.get(2).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					AppStatusUtil.setHasCommentMsg(activity, false);
					((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(999);
				}
			} else if (folderType == 11 && size >= 4) {
				tabs.get(3).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				AppStatusUtil.setHasPrivateMsg(activity, false);
				((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(999);
			}
		}
	}

	public void saveState(Bundle bundle) {
		// A copy: restoreCachedState clears msgIds before adding the saved ids back.
		if (msgIds.size() > 0) {
			bundle.putStringArrayList(KEY_MSGIDS, new ArrayList<String>(msgIds));
		}
		if (queryArgs != null) {
			bundle.putStringArray(KEY_QUERY_ARGS, queryArgs);
		}
		// The bounds are always written, even at their initial extremes, and restoreCachedState
		// reads them back with the same defaults.
		bundle.putLong("state_oldest_time", oldestTime);
		bundle.putLong("state_latest_time", latestTime);
		String curMsgId = currentMsgId;
		// An open popup overrides currentMsgId with the message it shows, and the flag makes
		// restoreCachedState reopen it.
		if (quickPopup != null) {
			bundle.putBoolean("state_is_popup", true);
			String popupMsgId = quickPopup.getCurrentMessageId();
			if (popupMsgId != null) {
				curMsgId = popupMsgId;
			}
		}
		if (curMsgId != null) {
			bundle.putString("state_cur_msg", curMsgId);
		}
	}
	
	/**
	 * Built lazily by buildShareItems.
	 */
	private ArrayList<TagActionItem> shareItems = null;
	
	/**
	 * Created with the fragment and passed to each share menu.
	 */
	private Handler handler = new Handler();
	
	VerticalQuickAction shareMenu;
	
	/**
	 * The message most actions work on. It is set by clicks, selectMessage, saved state or the
	 * quick popup fallback.
	 */
	String currentMsgId;
	
	ImgPopupWindow imgPopup = null;
	
	/**
	 * -1 means no scroll position is waiting to be restored.
	 */
	private int scrollPosition = -1;
	
	/**
	 * Message ids in display order. Row position i + 1 shows msgIds.get(i).
	 */
	public final ArrayList<String> msgIds = new ArrayList<String>();
	
	/**
	 * Refilled by cacheTimelines before each redraw.
	 */
	public final HashMap<String, ArrayList<Timeline>> timelinesByChannel = new HashMap<String, ArrayList<Timeline>>();
	
	public int noticeType;
	
	public int folderType;
	
	public boolean unreadFlag;
	
	public int maxPage;
	
	private String targetId;
	
	private String folderName;
	
	/**
	 * Volatile so a new array assigned here is visible to other threads.
	 */
	volatile String[] queryArgs;
	
	private int fontSize;
	
	/**
	 * -1 until a "more" hole has been chosen. After that it holds the last hole's channel index.
	 */
	private int channelIndexMore = -1;
	
	private int fetchTypeMore = 0;
	
	private int channelIndexFresh = -1;
	
	private int fetchTypeFresh = 0;

	/**
	 * findMode value that places a new batch from the top of the list.
	 */
	private static final int ADD_TO_HEADER = 2;
	
	private static final String KEY_NOTICE_TYPE = "extra_notice_type";
	
	private static final String KEY_TARGET_ID = "extra_target_id";
	
	private static final String KEY_FOLDER_TYPE = "state_foldertype";
	
	private static final String KEY_FOLDER_NAME = "state_foldername";
	
	private static final String KEY_FLAG_UNREAD = "flag_unread";
	
	private static final String KEY_FAVORITE_SELECTED_CHANNELS = "FAVORITE_SELECTED_CHANNELS";

	private static final String KEY_MSGIDS = "state_msgids";

	private static final String KEY_QUERY_ARGS = "state_queryargs";

	/**
	 * Null when no quick popup is shown. Several methods open a popup only while it is null.
	 */
	FlingMessagePopup quickPopup = null;
	
	/**
	 * Channels chosen for the favorite toggle, rebuilt by chooseFavoriteChannels.
	 */
	ArrayList<Object> favoriteChannels = new ArrayList<Object>();

	private final PopupWindow.OnDismissListener popupDismissListener =
		new PopupDismissListener(MessageListFragment.this);

	public final View.OnClickListener itemClickListener = 
		new CommandClickListener(MessageListFragment.this);

	public final View.OnClickListener attachClickListener = 
		new ImageClickListener(MessageListFragment.this);

	private final PopupWindow.OnDismissListener quickDismissListener =
		new QuickPopupDismissListener(MessageListFragment.this);
	
	private final View.OnClickListener shareItemClickListener = 
		new ActionItemClickListener(MessageListFragment.this);

	/**
	 * Used for both online "more" and online fresh fetches.
	 */
	public final FetchCallback moreOnlineCallback = new TimeholeCallback(MessageListFragment.this);
	
	public final FetchCallback markReadCallback = new MarkReadCallback(MessageListFragment.this);
	
	public final FetchCallback moreCallback = new FetchMoreCallback(MessageListFragment.this);
	
	public final FetchCallback freshCallback = new FetchFreshCallback(MessageListFragment.this);
	
	public final FetchCallback firstCallback = new FetchFirstCallback(MessageListFragment.this);
	
	/**
	 * Message times for most targets, or forward or comment counts when targetId is 112 or 113.
	 * They start at the extremes so the first value sets both bounds.
	 */
	long oldestTime = Long.MAX_VALUE;
	long latestTime = Long.MIN_VALUE;
	
	private static final String ARG_PAGE_NUMBER = "state_pagenum";

	ListView listView;

	/**
	 * The spinner shown during a favorite toggle.
	 */
	ProgressDlg progressDlg;
	
}
