/*
 * An Android screen that lists message ids for one notice: a user's timeline (extraType 1), that
 * account's favorites (2), or stored messages matching a topic (3). fillContent builds the list
 * and its "more" footer, then starts MessagesOnlineLoadTask whenever no ids are held yet;
 * loadMsgIds picks the source and advances paging. The final msgIds list is shared by the adapter,
 * the fling pager and getMsgIdsList, and is only changed in place. The package-private methods
 * open user detail, repost, comments, favorites (queued for later on failure), an image popup and
 * a share menu. onSaveInstanceState writes ids, page, flags, notice and channel, and
 * initWithBundle reads them back before the intent.
 */
package com.rennozo;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.adapter.ListMessageAdapter;
import com.rennozo.app.CommentsToMessage;
import com.rennozo.app.FlingMessagePopup;
import com.rennozo.app.NewMessage;
import com.rennozo.app.UserDetail;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.data.Channel;
import com.rennozo.data.NoticeItem;
import com.rennozo.data.TaskItem;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.ui.ImgPopupWindow;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ClipboardUtil;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.util.ArrayList;

/**
 * UI. Shows a user's timeline or favorite messages fetched online.
 *
 */
public class MessagesOnline extends BaseActivity {
    static final String TAG = "RennoZo." + MessagesOnline.class.getSimpleName();

    /**
     * Topic text for extraType 3; it is searched with every '#' removed and saved under
     * "extra_trend_name".
     */
    private String trendName;

    /**
     * Read from "extra_target_id"; restoreNotice succeeds only when it is non-null, and
     * loadLocalMsgIds does nothing without it.
     */
    private String currentUserId;
    /**
     * The message the list was last scrolled to; the pager starts here and the share commands act
     * on it.
     */
    String currentMessageId;
    private NoticeItem currentNotice;

    Channel channel;

    /**
     * 1 loads a user timeline, 2 favorites, 3 a topic search; 0 or any other value makes
     * loadMsgIds return null.
     */
    int extraType;

    /**
     * Channels preselected in the favorite dialog; showFavoriteDialog clears and refills it on
     * each call.
     */
    ArrayList<Object> favoriteChannels = new ArrayList<Object>();

    /**
     * The same instance backs the adapter and is returned by getMsgIdsList, so it is cleared and
     * appended to rather than replaced; the adapter shows changes after notifyDataSetChanged.
     */
    final ArrayList<String> msgIds = new ArrayList<String>();

    private ArrayList<Channel> channels = new ArrayList<Channel>();
    /**
     * Folder passed to every MessageUtil lookup and to the pager.
     */
    int folderType = 1;

    ListMessageAdapter adapter;

    ListView listView;
    View footerView;
    ProgressBar extraProgressBar;
    public Button rightButton;
    public ProgressBar rightProgressBar;
    /**
     * Non-null while the fling popup is open; openPagerLoader builds a new one only while this is
     * null.
     */
    FlingMessagePopup pagerLoader = null;

    ProgressDlg progressDialog;

    private boolean isToggling;
    /**
     * While true, updatePaging restarts timelines and favorites at page 1 and startRefresh ignores
     * further taps.
     */
    boolean isRefreshing;
    private boolean isDeleting;
    /**
     * Restored as true, it makes fillContent fetch again even when ids were restored.
     */
    private boolean isLoading;
    private boolean isArchiving;

    /**
     * At most one image popup at a time: showImagePopup does nothing while this is set.
     */
    ImgPopupWindow imagePopup = null;
    VerticalQuickAction shareMenu;
    private ArrayList<TagActionItem> shareItems = null;

    /**
     * Paging for remote message lists
     */
    private Paging paging = new Paging();
    /**
     * Last page requested, 0 before any load; kept across recreation as "state_page".
     */
    private int page = 0;

    private View.OnTouchListener touchListener;

    /**
     * Listeners are built once, each holding this activity.
     */
    private final View.OnClickListener attachClickListener = new MessagesOnlineImageClickListener(
            this);
    private final PopupWindow.OnDismissListener imagePopupDismissListener = new MessagesOnlinePopupDismissListener(
            this);
    private final PopupWindow.OnDismissListener pagerDismissListener = new MessagesOnlinePagerDismissListener(
            this);

    /**
     * Created and started on first use by getScreenHelper; onStop cancels it and onStart restarts
     * it.
     */
    private ResourceLoader screenHelper = null;
    private final View.OnClickListener shareClickListener = new MessagesOnlineQuickActionClickListener(
            this);
    private final View.OnClickListener commandClickListener = new MessagesOnlineActionClickListener(
            this);

    @Override
    protected int getLayoutResId() {
        return R.layout.messages_online;
    }

    @Override
    protected int getTitleBarLayoutId() {
        return 0;
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        // Falls back to an empty title when the notice has no name.
        String text = "";
        if (currentNotice.name != null)
            text = currentNotice.name;
        if (Log.D())
            Log.d(TAG, "getTitleText currentNotice.name = " + text + ", extraType = " + extraType);
        return text;
    }

    final void launchUserDetail() {
        if (Log.D())
            Log.d(TAG, "launchUserDetail currentUserId = " + currentUserId);

        String userId = currentUserId;
        // For this id value the user shown is the sender of currentMessageId; if that message is
        // not stored, nothing is launched.
        if (userId.equals("only_for_fill_show")) {
            UMessage msg = MessageUtil.getMessageById(MessagesOnline.this, currentMessageId);
            if (msg == null)
                return;
            userId = msg.senderInfo.user_id;
        }

        Intent it = new Intent(this, UserDetail.class);
        it.putExtra("ExtraChannelId", channel._id);
        it.putExtra("ExtraUserId", userId);
        // Started with request code 0.
        startActivityForResult(it, 0);
    }

    final void deleteMessage(String msgId) {
        if (Log.D())
            Log.d(TAG, "deleteMessage");
        // Nothing is deleted here; the confirm callback receives msgId and acts only after the
        // dialog.
        CommonUtils.createCustomDialog(this,
                R.string.title_dialog,
                R.string.dialog_hint_delete_message,
                new MessagesOnlineDeleteDialogCallback(
                        this, msgId)).show();

    }

    final void showImagePopup(UMessage msg, final View delete) {
        // The image urls are read only when a new popup is built, so a second tap while one is
        // showing is ignored.
        if (imagePopup == null) {
            final String thumbUrl = msg.getAttachThumbUrl();
            final String middleUrl = msg.getAttachMiddleUrl();
            final String originUrl = msg.getAttachOriginUrl();
            imagePopup = new ImgPopupWindow(this,
                    ChannelManager.getChannelByMessage(this, msg), thumbUrl,
                    middleUrl, originUrl, getScreenHelper());
            imagePopup.setOnDismissListener(imagePopupDismissListener);
            imagePopup.show(delete);
        }
    }

    final void launchRepostMessage(String msgId) {
        if (Log.D())
            Log.d(TAG, "launchRepostMessage uuid=" + msgId);

        // msg may be null; the intent still opens the repost editor with launch mode 3 for msgId.
        UMessage msg = MessageUtil.getMessage(this, folderType, msgId);
        Intent intent = new Intent(this, NewMessage.class);
        intent.putExtra("extra_launch_mode", 3);
        intent.putExtra("extra_folder_type", folderType);
        intent.putExtra("extra_msg_id", msgId);
        // The quote is added only for a message that itself reposts another, e.g. nickName "ann"
        // and body "hi" give "//@ann hi".
        if (msg != null && msg.orgMsg != null) {
            String repostMsg = "//@" + msg.nickName + " " + msg.body;
            intent.putExtra("extra_repost_string", repostMsg);
        }
        startActivity(intent);
    }

    final void launchComments(String msgId) {
        UMessage msg = MessageUtil.getMessage(this, folderType, msgId);
        // The message's innerId, not the list id, is what the comments screen receives; the
        // message is expected to exist.
        String rootMsgId = msg.innerId;
        Channel channel = ChannelManager.getChannelByMessage(this, msg);
        Intent it = new Intent(this, CommentsToMessage.class);
        it.putExtra("extra_msg_id", rootMsgId);
        it.putExtra("ExtraChannelId", channel._id);
        startActivity(it);
    }

    final void launchViewMessage(String msgId) {
        if (Log.D())
            Log.d(TAG, "lauchViewMessage uuid=" + msgId);

        // A negative position makes openPagerLoader start at currentMessageId, or at the first
        // visible row when that is null.
        int index = -1;
        openPagerLoader(index);
    }

    public void scrollToMessage(String msgId) {
        currentMessageId = msgId;
        // Ids not in the list give -1 and leave the scroll position unchanged, though
        // currentMessageId still takes the new value.
        int msgIndex = msgIds.indexOf(currentMessageId);
        if (msgIndex >= 0)
            listView.setSelection(msgIndex);
    }

    private void openPagerLoader(int messagePosition) {
        // Skipped when a pager is already open or the list is empty.
        if (pagerLoader == null && msgIds.size() > 0) {
            try {
                if (messagePosition < 0) {
                    if (currentMessageId == null) {
                        // With no current message, the first visible row's id becomes the current
                        // one and the pager starts there.
                        int index = listView.getFirstVisiblePosition();
                        currentMessageId = msgIds.get(index);
                    }
                    pagerLoader = new FlingMessagePopup(
                            this, R.id.btn_invisible, currentMessageId,
                            getScreenHelper(), 2, folderType);
                } else {
                    // A non-negative position starts at the first visible row's message and leaves
                    // currentMessageId unchanged.
                    int index = listView.getFirstVisiblePosition();
                    String msgId = msgIds.get(index);
                    pagerLoader = new FlingMessagePopup(
                            this, R.id.btn_invisible, msgId, getScreenHelper(), 2,
                            folderType);
                }
                // The dismiss listener is set before show so that closing the pager is always
                // reported.
                pagerLoader.setOnDismissListener(pagerDismissListener);
                pagerLoader.show(listView);

            } catch (OutOfMemoryError e) {
                // Low memory is reported to AppStatusUtil and logged; any other failure is only
                // logged, and the screen stays open.
                AppStatusUtil.onMemoryOverflow(this);
                Log.e(TAG, "OutOfMemoryError", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }

    public ArrayList<String> getMsgIdsList() {
        // Returns the live list, so callers see and make changes that the adapter also shows.
        return msgIds;
    }

    final void showFavoriteDialog(View delete, String msgId) {
        ArrayList<Channel> accountList = ChannelManager.getChannels(MessagesOnline.this);
        favoriteChannels.clear();
        // The dialog offers every account while favoriteChannels holds only the preselected ones.
        ArrayList<Object> objList = new ArrayList<Object>();
        objList.addAll(accountList);

        String defaultSelectValue = CommonUtils.getConfigString(
                MessagesOnline.this,
                "FAVORITE_SELECTED_CHANNELS", null);
        // An account is preselected when its account name occurs anywhere in the saved setting
        // string.
        if (defaultSelectValue != null) {
            for (Channel info : accountList) {
                if (defaultSelectValue.contains(info.getChannelAccountName())) {
                    favoriteChannels.add(info);
                }
            }
        }

        boolean chooseEnabled = CommonUtils.getDefaultBoolean(MessagesOnline.this,
                "checkbox_preference_favorite", false);
        // The chooser appears only when the preference is on and there are at least two accounts;
        // otherwise every account is passed straight to toggleFavorite.
        if (chooseEnabled && accountList.size() > 1) {
            // With no saved choice, the channel the message came from is preselected.
            if (favoriteChannels.size() == 0) {
                UMessage msg = MessageUtil.getMessage(this, folderType,
                        msgId);
                Channel defaultInfo = ChannelManager
                        .getChannelByMessage(MessagesOnline.this, msg);
                favoriteChannels.add(defaultInfo);
            }

            NormalCustomDialogSelect dialog = new NormalCustomDialogSelect(
                    MessagesOnline.this, R.string.title_dialog_channel,
                    new MessagesOnlineFavoriteDialogCallback(this, delete, msgId),
                    objList, favoriteChannels);
            dialog.show();
        } else {
            toggleFavorite(delete, msgId, objList);
        }
    }

    /**
     * Shows a spinner tied to the task and runs it; nothing happens when the message is not found.
     */
    final void toggleFavorite(final View delete, final String uuid,
                                final ArrayList<Object> channelList) {
        if (Log.D())
            Log.d(TAG, "toggleFavorite uuid=" + uuid);

        UMessage msg = MessageUtil.getMessage(this, folderType, uuid);

        if (msg != null) {
            int msgResId = R.string.str_setting_favorite;
            // The spinner text matches the action: unsetting for a message that is already a
            // favorite, setting otherwise.
            if (MessageUtil.isFavorite(msg))
                msgResId = R.string.str_unsetting_favorite;

            BackgroundTask<Void, Integer, Boolean> task = new MessagesOnlineFavoriteTask(
                    this, uuid, channelList, delete);
            progressDialog = ProgressDlg.createSpinnerDlg(this, msgResId, task);
            progressDialog.show();
            task.execute();
        }
    }

    /**
     * Applies or removes the favorite on every given account; UI feedback goes through
     * runOnUiThread, so it can be called off the UI thread. Null arguments do nothing.
     */
    final void applyFavoriteTask(final String uuid,
                                   final ArrayList<Object> accounts, boolean fav) {
        if (uuid == null || accounts == null)
            return;

        // The task id is built from the message id, e.g. "togglefav_42" for uuid "42".
        final String taskId = "togglefav_" + uuid;
        TaskItem task = new TaskItem();
        task.id = taskId;
        task.content = uuid;
        // 1 sets the favorite, 2 cancels it
        if (fav)
            task.taskType = 1;
        else
            task.taskType = 2;

        int ret = MessageUtil.processTask(this, folderType, task, accounts);
        // A result of 1 counts as success and shows a set or cancel toast.
        if (ret == 1) {
            int tipId = R.string.alert_set_favorite;
            if (task.taskType == 2)
                tipId = R.string.alert_cancel_favorite;
            runOnUiThread(new MessagesToastRunnable(this, tipId));
        } else {
            UMessage msg = MessageUtil.getMessage(this, folderType, uuid);
            // Otherwise each Channel in the list gets a queued type 15 (set) or 16 (cancel)
            // favorite task for the message's innerId and body, and non-Channel items are skipped.
            for (Object item : accounts) {
                if (item instanceof Channel) {
                    Channel info = (Channel) item;
                    if (task.taskType == 1) {
                        TaskQueueManager.getInstance(this).addFavoriteTaskType15(this, info._id,
                                msg.innerId, msg.body);
                    } else {
                        TaskQueueManager.getInstance(this).addFavoriteTaskType16(this, info._id,
                                msg.innerId, msg.body);
                    }
                }
            }
            // After queueing, the user sees a network error notice.
            runOnUiThread(new MessagesNetworkErrorRunnable(this));
        }
    }

    /**
     * For a user timeline or favorites a refresh restarts at page 1; otherwise the page only
     * advances. Example: page 0 requests page 1 with count 20, and the next load-more requests
     * page 2.
     */
    private void updatePaging() {

        if (extraType == 1 || extraType == 2) {
            if (isRefreshing) {
                page = 1;
                if (Log.D())
                    Log.d(TAG, "initPaging msgIds.clear()");
            } else {
                page = page + 1;
            }
        } else {
            page = page + 1;
        }

        // Every request asks for 20 messages.
        paging.count = 20;
        paging.page = page;
    }

    /**
     * Returns the ids of the next page from the source extraType selects, or null when extraType
     * is 0 or unknown.
     */
    final ArrayList<String> loadMsgIds() {
        ArrayList<String> newList = null;
        if (Log.D())
            Log.d(TAG, "initMsgIds extraType=" + extraType + ", currentUserId = "
                    + currentUserId + ", channel = " + channel + ", paging = "
                    + paging.page);
        if (extraType != 0) {
            // Paging advances before the switch, so a topic search also moves page forward
            // although it does not use it.
            updatePaging();

            Paging pg = paging;
            switch (extraType) {
                case 1:
                    newList = WeiboMessages.fetchUserTimelineIds(
                            MessagesOnline.this, channel, currentUserId, pg);
                    break;
                case 2:
                    newList = WeiboMessages.fetchFavoriteIds(MessagesOnline.this,
                            channel, pg);
                    break;
                case 3:
                    // A topic: the stored messages that mention it, with or without the '#'
                    // marks.
                    newList = MessageUtil.searchMessages(MessagesOnline.this,
                            trendName.replace("#", ""));
                    break;
                default:
                    break;
            }

            if (Log.D())
                Log.d(TAG, "initMsgIds list=" + newList);
        }
        return newList;
    }

    /**
     * Returns the stored messages of currentUserId older than a time mark, or null when there is
     * no user id.
     */
    final ArrayList<String> loadLocalMsgIds() {
        ArrayList<String> newList = null;
        if (Log.D())
            Log.d(TAG, "initLocalMsgIds currentUserId = " + currentUserId + "msgIds.size = "
                    + msgIds.size());
        if (currentUserId != null) {
            UMessage msg = null;
            // The mark is the time of the last listed message, so a load continues below the
            // current list.
            if (msgIds.size() > 0)
                msg = MessageUtil.getMessageById(this, msgIds.get(msgIds.size() - 1));
            if (Log.D())
                Log.d(TAG, "initLocalMsgIds msg = " + msg);
            String sinceId = null;
            if (msg != null) {
                // E.g. a last message with messageTime 1000 gives "1000".
                sinceId = String.valueOf(msg.messageTime);
                if (Log.D())
                    Log.d(TAG, "initLocalMsgIds msg.messageTime = " + sinceId);
            } else {
                // An empty list, or a last id with no stored message, starts from the current
                // time.
                sinceId = String.valueOf(System.currentTimeMillis());
                if (Log.D())
                    Log.d(TAG, "initLocalMsgIds currentTimeMillis = " + sinceId);
            }

            String cacheKey = WeiboMessages.userCacheKey(currentUserId);
            newList = MessageUtil.loadSenderMessages(this, cacheKey, sinceId);
        }

        return newList;
    }

    private void fetchRemoteMsgIds() {
        if (Log.D())
            Log.d(TAG, "load remote msgIds");

        // The list view may not be found yet when this runs before initList.
        if (listView == null) {
            listView = (ListView) findViewById(android.R.id.list);
        }

        View emptyView = listView.getEmptyView();
        // The empty view is attached here only if initList has not done so.
        if (emptyView == null) {
            emptyView = findViewById(R.id.empty);
            listView.setEmptyView(emptyView);
        }
        // When the footer spinner is hidden, as on a first load or a refresh, the empty view is
        // shown while loading; during a load-more it is left alone.
        if (extraProgressBar != null
                && extraProgressBar.getVisibility() != View.VISIBLE)
            emptyView.setVisibility(View.VISIBLE);

        // Loading runs in a background task.
        MessagesOnlineLoadTask task = new MessagesOnlineLoadTask(this);
        task.execute();
    }

    /**
     * Must run after initList, since footerView is only created there.
     */
    final void refreshList() {
        if (Log.D())
            Log.d(TAG, "refreshList");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The "more" footer appears only when there are rows above it.
        if (msgIds.size() == 0) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }

        // An open pager reads the same msgIds and is refreshed with the list.
        if (pagerLoader != null)
            pagerLoader.refreshList();
    }

    /**
     * Builds the adapter, list view and footer once; later calls do nothing while the adapter
     * exists.
     */
    final void initList() {
        if (Log.D())
            Log.d(TAG, "initList");

        if (adapter == null) {
            adapter = new ListMessageAdapter(this, msgIds,
                    getTouchListener(), commandClickListener,
                    attachClickListener, getScreenHelper());
            // Rows built by this adapter offer deletion.
            adapter.deleteEnabled = true;

            listView = (ListView) findViewById(android.R.id.list);
            listView.setFastScrollEnabled(true);
            listView.setVerticalFadingEdgeEnabled(false);
            listView.setDivider(null);
            listView.setCacheColorHint(0);
            View emptyView = findViewById(R.id.empty);
            listView.setEmptyView(emptyView);
            TextView emptyText = (TextView) findViewById(R.id.txt_empty);
            // The empty view says it is loading, because it is shown while the first fetch runs.
            emptyText.setText(R.string.str_loading_online_weibo);

            // A fully transparent selector hides the row highlight.
            listView.getSelector().setAlpha(0);
            listView.setOnItemClickListener(new MessagesOnlineItemClickListener(
                    this));

            footerView = getLayoutInflater().inflate(
                    R.layout.message_extra_row_view, null);
            TextView extraText = (TextView) footerView
                    .findViewById(R.id.txt_extra);
            extraText.setText(R.string.str_more);
            extraProgressBar = (ProgressBar) footerView
                    .findViewById(R.id.progress_extra);
            // The footer is added before setAdapter, which older Android versions require for
            // footers to appear.
            listView.addFooterView(footerView);

            listView.setAdapter(adapter);
        }
    }

    public void startFetchMore() {
        // The visible footer spinner marks a load in progress. More is fetched only when none is
        // running and no pager is open, unless there is a network.
        boolean loadMore = (extraProgressBar.getVisibility() != View.VISIBLE
                && (pagerLoader == null || AppStatusUtil.hasNetwork));
        if (loadMore) {
            if (Log.D())
                Log.d(TAG, "startFetchMore");
            // The footer spinner is shown before fetching, so repeated calls are ignored and
            // fetchRemoteMsgIds leaves the empty view as it is.
            extraProgressBar.setVisibility(View.VISIBLE);
            fetchRemoteMsgIds();
        }
    }

    final void hideLoadingMore() {
        // INVISIBLE keeps the footer's height and lets startFetchMore run again.
        if (extraProgressBar != null)
            extraProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void fillContent() {
        if (Log.D())
            Log.d(TAG, "initContent");

        // initList comes first: fetchRemoteMsgIds needs listView and refreshList needs footerView.
        initList();
        // Fetch when nothing was restored, or when the saved state says a load was still running.
        if (msgIds.size() == 0 || isLoading)
            fetchRemoteMsgIds();
        refreshList();

        TextView nameText = (TextView) findViewById(R.id.txt_noticename);
        if (currentNotice.name != null)
            nameText.setText(currentNotice.name);
        else
            nameText.setText("");

        // The header bar is hidden but still given a listener that scrolls to the top.
        View headerView = findViewById(R.id.panel_bar);
        headerView.setVisibility(View.GONE);
        headerView.setOnClickListener(new MessagesOnlineScrollTopClickListener(
                this));

        View v = findViewById(R.id.img_flagread);
        v.setVisibility(View.GONE);
    }

    @Override
    protected boolean shouldAdjustOrientation() {
        return true;
    }

    public void scrollToTop() {
        if (Log.D())
            Log.d(TAG, "scrollToTop");
        // An empty list has no row 0, so nothing is selected.
        if (msgIds.size() != 0) {
            listView.setSelection(0);
        }
    }

    @Override
    protected boolean initWithBundle(Bundle extras) {
        boolean extraFound = false;
        if (extras != null) {
            currentMessageId = extras.getString("state_message_id");
            // Flags and page read back false and 0 when absent.
            isLoading = extras.getBoolean("state_is_loading", false);
            isToggling = extras.getBoolean("state_is_toggling", false);
            isArchiving = extras.getBoolean("state_is_archiving", false);
            isDeleting = extras.getBoolean("state_is_deleting", false);
            page = extras.getInt("state_page");
            ArrayList<String> ids = extras.getStringArrayList("state_message_ids");
            if (ids != null && ids.size() > 0) {
                if (Log.D())
                    Log.d(TAG, "restoreState STATE_MESSGAE_IDS = " + ids.toString());
                // Restored ids are appended to msgIds, and duplicates are skipped.
                for (String id : ids) {
                    if (!msgIds.contains(id))
                        msgIds.add(id);
                }
            }

            // The channel comes from the saved channel id here, so restoreNotice's own channel
            // lookup is skipped afterwards.
            if (channel == null) {
                String channelId = extras.getString("state_channel_id");
                channel = ChannelManager.getChannelById(this, channelId);
            }

            // onSaveInstanceState writes the same "extra_" keys the launching intent uses, so
            // restoreNotice can read either bundle.
            extraFound = restoreNotice(extras);
        } else {
            Intent intent = getIntent();
            if (intent != null)
                extraFound = restoreNotice(intent.getExtras());
        }

        return extraFound;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentMessageId != null)
            outState.putString("state_message_id", currentMessageId);
        // A zero type is not written; it reads back as 0 anyway.
        if (extraType != 0)
            outState.putInt("extra_type", extraType);
        if (msgIds.size() > 0) {
            if (Log.D())
                Log.d(TAG, "onSaveInstanceState msgIds = " + msgIds.toString());
            // The live list is put into the bundle.
            outState.putStringArrayList("state_message_ids", msgIds);
        }

        if (channel != null)
            outState.putString("state_channel_id", channel._id);

        outState.putBoolean("state_is_loading", isLoading);
        outState.putBoolean("state_is_toggling", isToggling);
        outState.putBoolean("state_is_archiving", isArchiving);
        outState.putBoolean("state_is_deleting", isDeleting);

        outState.putInt("state_page", page);

        if (trendName != null)
            outState.putString("extra_trend_name", trendName);
        // A cached notice is saved by id and target; an uncached one by type, target and name so
        // that it can be rebuilt.
        if (currentNotice != null) {
            if (currentNotice._id != null) {
                outState.putString("extra_notice_id", currentNotice._id);
                // The target is saved from currentUserId here, but from the notice's own target id
                // in the uncached case.
                outState.putString("extra_target_id", currentUserId);
            } else {
                outState.putInt("extra_notice_type", currentNotice.type);
                outState.putString("extra_target_id", currentNotice.targetId);
                outState.putString("extra_name", currentNotice.name);
            }
        }
    }

    /**
     * Returns false when there is no bundle, a cached notice id cannot be found, or the notice
     * type is 0. After a notice is resolved, extraType, trendName, currentUserId and channel are
     * set even when the result is false.
     */
    private boolean restoreNotice(Bundle extras) {
        boolean extraFound = false;
        if (extras != null) {
            String id = extras.getString("extra_notice_id");
            if (id != null) {
                currentNotice = NoticeCache.getNoticeById(MessagesOnline.this, id);
                if (currentNotice == null)
                    return extraFound;
            } else {
                // With no notice id, a notice is rebuilt from type, target and name, which
                // onSaveInstanceState writes for notices without an id.
                int type = extras.getInt("extra_notice_type", 0);
                if (type == 0)
                    return extraFound;

                String targetId = extras.getString("extra_target_id");
                String name = extras.getString("extra_name");

                currentNotice = new NoticeItem();
                currentNotice.type = type;
                currentNotice.targetId = targetId;
                currentNotice.name = name;
            }

            extraType = extras.getInt("extra_type");
            trendName = extras.getString("extra_trend_name");
            currentUserId = extras.getString("extra_target_id");
            if (channel == null) {
                channel = ChannelManager.getChannelById(
                        MessagesOnline.this,
                        extras.getString("ExtraChannelId"));
            }
            if (currentUserId != null) {
                extraFound = true;
            }
        }

        return extraFound;
    }

    @Override
    protected void setupButtons() {
        Button left = (Button) findViewById(R.id.title_bar_left_button);
        ImageUtils.setBackgroundResourceSafely(left, R.drawable.newmsg);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new MessagesOnlineClickListener(this));

        rightProgressBar = (ProgressBar) findViewById(R.id.title_bar_right_progressBar);
        rightProgressBar.setVisibility(View.GONE);
        rightButton = (Button) findViewById(R.id.title_bar_right_button);
        ImageUtils.setBackgroundResourceSafely(rightButton, R.drawable.refresh);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new MessagesOnlineRefreshClickListener(this));
    }

    final void startRefresh() {
        if (Log.D())
            Log.d(TAG, "startRefresh isRefresh = " + isRefreshing);
        // Ignored while a refresh runs or while the empty view is visible, such as during the
        // first load.
        if (!isRefreshing
                && listView.getEmptyView().getVisibility() != View.VISIBLE) {
            // The refresh button gives way to a spinner for the duration.
            rightButton.setVisibility(View.GONE);
            rightProgressBar.setVisibility(View.VISIBLE);
            isRefreshing = true;
            if (msgIds.size() > 0) {
                // Ids are cleared first, so the reload fills the list from scratch and the adapter
                // stops showing the old rows at once.
                msgIds.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            fetchRemoteMsgIds();
        }
    }

    /**
     * Created on first request and reused by every adapter row.
     */
    public View.OnTouchListener getTouchListener() {
        if (touchListener == null) {
            touchListener = createThirdTouchListener();
        }
        return touchListener;
    }

    /**
     * Created and started on first request; later calls return the same instance.
     */
    public ResourceLoader getScreenHelper() {
        if (screenHelper == null) {
            screenHelper = new ResourceLoader(this, true, true, true, true);
            screenHelper.start();
        }

        return screenHelper;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shared flag that is true only while this screen is in the foreground.
        AppStatusUtil.isAppVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pager playback stops when the screen is left.
        if (pagerLoader != null && pagerLoader.playing) {
            pagerLoader.stopPlay();
        }
        AppStatusUtil.isAppVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts a helper that onStop canceled; a helper never created is left for
        // getScreenHelper.
        if (screenHelper != null) {
            screenHelper.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (screenHelper != null) {
            screenHelper.cancel();
        }
    }

    /**
     * Built once; the tags 11, 12 and 13 are the ones runFloatCommand switches on for SMS, email
     * and copy.
     */
    private ArrayList<TagActionItem> getShareItems() {
        if (shareItems == null) {
            Resources res = getResources();
            shareItems = new ArrayList<TagActionItem>(3);

            TagActionItem shareSms = new TagActionItem(
                    11);
            shareSms.setTitle(res.getString(R.string.btn_share_sms));
            shareSms.setOnClickListener(shareClickListener);

            shareItems.add(shareSms);

            TagActionItem shareEmail = new TagActionItem(
                    12);
            shareEmail.setTitle(res.getString(R.string.btn_share_email));
            shareEmail.setOnClickListener(shareClickListener);

            shareItems.add(shareEmail);

            TagActionItem copyText = new TagActionItem(
                    13);
            copyText.setTitle(res.getString(R.string.btn_share_copy));
            copyText.setOnClickListener(shareClickListener);

            shareItems.add(copyText);
        }

        return shareItems;
    }

    /**
     * Anchors a new quick action menu at the share button inside the given row; nothing appears if
     * that row has no share button.
     */
    final void showShareMenu(View delete) {
        if (Log.D())
            Log.d(TAG, "showFloatMenuShare");
        ArrayList<TagActionItem> items = getShareItems();
        if (items != null && items.size() > 0) {
            ImageView view = (ImageView) delete
                    .findViewById(R.id.btn_share);
            if (Log.D())
                Log.d(TAG, "showFloatMenuShare btnShare = " + view);
            if (view != null) {
                shareMenu = new VerticalQuickAction(
                        view, handler);
                for (int i = 0, size = items.size(); i < size; i++) {
                    TagActionItem item = items.get(i);
                    shareMenu.addActionItems(item);
                }
                // The dismiss listener is set each time because a new menu is built on every call.
                shareMenu.setOnDismissListener(new MessagesOnlineDismissListener(this));
                shareMenu.show();
            }
        }
    }

    /**
     * Each command acts on currentMessageId; unknown tags are ignored.
     */
    final void runFloatCommand(int actionTag) {
        if (Log.D())
            Log.d(TAG, "doFloatCmd cmd=" + actionTag);
        switch (actionTag) {
            case 11:
                shareBySms();
                break;
            case 12:
                shareByEmail();
                break;
            case 13:
                copyToClipboard();
                break;
            default:
                break;
        }
    }

    private void copyToClipboard() {
        if (Log.D())
            Log.d(TAG, "copyToClipboard");
        String text = MessageUtil.buildMessageText(MessageUtil
                .getMessage(MessagesOnline.this, folderType, currentMessageId));
        // A message that gives no text copies nothing; the toast appears only when copying
        // succeeded.
        if (text != null) {
            boolean success = ClipboardUtil.copyText(this, text);
            if (success) {
                Toast.makeText(this, R.string.str_clipboard, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void shareBySms() {
        if (Log.D())
            Log.d(TAG, "startShareSms");
        String text = MessageUtil.buildMessageText(MessageUtil.getMessage(this,
                folderType, currentMessageId));

        if (text != null) {
            // Opens the SMS composer with the text prefilled; nothing opens when there is no text.
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.putExtra("sms_body", text);
            it.setType("vnd.android-dir/mms-sms");
            startActivity(it);
        }
    }

    private void shareByEmail() {
        if (Log.D())
            Log.d(TAG, "startShareEmail");

        // msg is used below without a null check once share text was built.
        UMessage msg = MessageUtil.getMessage(this, folderType, currentMessageId);
        String text = MessageUtil.buildShareText(msg);
        if (text != null) {
            Intent it = new Intent(Intent.ACTION_SEND);
            // The recipient list holds one empty address, so the user enters one in the mail app.
            it.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            it.putExtra(Intent.EXTRA_TEXT, text);
            it.putExtra(Intent.EXTRA_SUBJECT, "分享微博");

            // Plain mail type, changed to image/jpeg only when the thumbnail is attached below.
            it.setType("message/rfc822");

            String thumbUrl = msg.getAttachThumbUrl();
            if (thumbUrl != null) {
                // The thumbnail is attached only if it is cached and its file is still on disk;
                // otherwise the mail goes as text.
                String imgFileName = CacheStore.getInstance(this).getImage(thumbUrl);
                if (imgFileName != null) {
                    String fullFileName = CommonUtils.getImageDir() + imgFileName;
                    if (Log.D())
                        Log.d(TAG, "startShareEmail fullFileName = " + fullFileName);
                    File file = new File(fullFileName);
                    if (file.exists()) {
                        if (Log.D())
                            Log.d(TAG, "startShareEmail exists fullFileName = " + fullFileName);
                        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        it.setType("image/jpeg");
                    }
                }
            }
            // A chooser lets the user pick the mail app each time.
            startActivity(Intent.createChooser(it, "请选择发送邮件程序"));
        }
    }
}
