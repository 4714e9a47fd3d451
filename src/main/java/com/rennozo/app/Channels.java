/*
 * Shows the user's accounts (channels) in a list fed by a CursorLoader on
 * ChannelsContract.CONTENT_URI, with a refresh header row above them. The loader callbacks swap
 * each new cursor into ChannelCursorAdapter, and list and row clicks go to listener classes that
 * receive this activity. currentChannel is the account the launch, menu, test and return methods
 * act on; its id is saved across recreation and looked up again in initWithBundle. Profile
 * refreshes run as background tasks, and fillContent starts one at most once a day.
 */
package com.rennozo.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.MessagesOnline;
import com.rennozo.R;
import com.rennozo.adapter.ChannelCursorAdapter;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.provider.ChannelsContract;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

public class Channels extends BaseActivity implements LoaderManager.LoaderCallbacks {
    ChannelCursorAdapter channelAdapter;

    Channel currentChannel;
    Weibo weiboClient;
    /**
     * Result code reported when Back closes the screen; 0 by default.
     */
    int resultCode;
    ProgressBar refreshProgress;
    private View extraHeaderView;

    private final View.OnClickListener rowClickListener = new CommandClickListener(this);

    /**
     * Raw-typed callback from LoaderCallbacks; it casts and forwards to bindChannels.
     */
    @Override
    public void onLoadFinished(Loader loader, Object object) {
        bindChannels((Loader<Cursor>)loader, (Cursor)object);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.channels;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_channels;
    }

    @Override
    protected void fillContent() {
        // initListView must run first, because refreshWithProgress uses the refreshProgress bar it
        // finds.
        this.initListView();

        // On the very first run lastUpdate is 0, so the current time is stored but no refresh
        // starts; a later entry more than a day after the stored time stores the new time and
        // refreshes.
        final long lastUpdate = CommonUtils.getConfigLong(this,
                "lanuch_update_user_profile", 0L);
        final long currentTime = System.currentTimeMillis();
        // Refresh the profiles at most once a day
        if (currentTime - lastUpdate > 86400000L) {
            CommonUtils.putConfigLong(this, "lanuch_update_user_profile",
                    currentTime);

            if (lastUpdate > 0) {
                this.refreshWithProgress();
            }
        }
    }

    private void initListView() {
        if (Log.D()) {
            Log.d(logTag, "initList");
        }

        channelAdapter = new ChannelCursorAdapter(this, R.layout.channels_row_view, rowClickListener);
        ListView listview = (ListView)findViewById(android.R.id.list);

        // The header row carries the refresh label and the progress bar that refreshWithProgress
        // uses as its busy flag.
        extraHeaderView = this.getLayoutInflater()
                .inflate(R.layout.message_extra_status_view, null);
        extraHeaderView.setVisibility(View.VISIBLE);
        TextView txtExtra = (TextView)extraHeaderView.findViewById(R.id.txt_extra);
        txtExtra.setText(R.string.btn_refresh);
        refreshProgress = (ProgressBar)extraHeaderView.findViewById(R.id.progress_extra);

        listview.addHeaderView(extraHeaderView);

        listview.setFastScrollEnabled(true);
        listview.setVerticalFadingEdgeEnabled(false);
        listview.setDivider(null);
        listview.setCacheColorHint(0);
        listview.setClickable(true);
        // Alpha 0 makes the list selector invisible.
        listview.getSelector().setAlpha(0);

        final ChannelItemClickListener listener = new ChannelItemClickListener(this);
        listview.setOnItemClickListener(listener);
        listview.setAdapter(channelAdapter);

        // Loader id 0 with no arguments; onCreateLoader uses the id only for logging.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    final void launchMessages() {
        if (Log.D()) {
            Log.d(logTag, "launchMessages");
        }

        // Each launch method does nothing while no channel is selected; the started screens report
        // back through startActivityForResult with request code 0.
        if (currentChannel != null) {
            final String sourceId = currentChannel.profile.user_id;
            final Intent intent = new Intent(this, MessagesOnline.class);

            // Opens the online messages screen for this account's own user id, passing notice type
            // 104, the account name, the channel id and type 1.
            intent.putExtra("extra_notice_type", 104);
            intent.putExtra("extra_target_id", sourceId);
            intent.putExtra("extra_name", currentChannel.profile.name);
            intent.putExtra("ExtraChannelId", currentChannel._id);
            intent.putExtra("extra_type", 1);
            startActivityForResult(intent, 0);
        }
    }

    final void launchFollowers() {
        if (Log.D()) {
            Log.d(logTag, "launchFollowers");
        }

        if (currentChannel != null) {
            final String user_id = currentChannel.profile.user_id;

            final Intent intent = new Intent(this, Followers.class);
            intent.putExtra("ExtraUserId", user_id);
            intent.putExtra("ExtraChannelId", currentChannel._id);
            startActivityForResult(intent, 0);
        }
    }

    final void launchFollowings() {
        if (Log.D()) {
            Log.d(logTag, "launchFollowings");
        }

        if (currentChannel != null) {
            final Intent intent = new Intent(this, Followings2.class);
            intent.putExtra("ExtraChannelId", currentChannel._id);
            startActivityForResult(intent, 0);
        }
    }

    final void launchChannelsEdit() {
        if (Log.D()) {
            Log.d(logTag, "launchChannelsEdit");
        }

        if (currentChannel != null) {
            final Intent intent = new Intent(this, ChannelsEdit.class);
            intent.putExtra("extra_channel_id", currentChannel._id);
            startActivityForResult(intent, 0);
        }
    }

    final void returnOpenFolder() {
        if (Log.D()) {
            Log.d(logTag, "startOpenFolder");
        }

        // Unlike the launch methods, this reads currentChannel without a null check, so it must
        // only run once a channel is selected. It reports result code 2048 with notice type 103,
        // the channel id and its toString as the name, then closes.
        final Intent intent = new Intent();
        intent.putExtra("extra_notice_type", 103);
        intent.putExtra("extra_target_id", currentChannel._id);
        intent.putExtra("extra_name", currentChannel.toString());
        this.setResult(2048, intent);

        this.finish();
    }

    void showActionMenu(View menuBtn) {
        if (Log.D()) {
            Log.d(logTag, "ActionMenu click.");
        }

        // Only views containing context_rail_affordance open a menu; that icon switches to its
        // selected state, and PopupIconResetListener is handed it for the dismiss event.
        View realBtn = menuBtn.findViewById(R.id.context_rail_affordance);
        if (realBtn == null) {
            return;
        }

        ImageUtils.setBackgroundResourceSafely(realBtn, R.drawable.ic_list_rail_more_selected);
        final ActionDialog dlg = new ActionDialog(realBtn, handler);

        // Every menu gets the first two items; each item's listener also receives dlg.
        ActionMenuItem item = new ActionMenuItem();
        item.setTitle("刷新");
        item.setOnClickListener(new ReloadMenuClickListener(this, dlg));
        dlg.addActionItem(item);

        item = new ActionMenuItem();
        item.setTitle("帐号测试");
        item.setOnClickListener(new TestPasswordMenuClickListener(this, dlg));
        dlg.addActionItem(item);

        // The account currently in use cannot be deleted
        if (!CurrentUserUtil.getCurrentUser(this).equals(currentChannel)) {
            item = new ActionMenuItem();
            item.setTitle("删除");
            item.setOnClickListener(new DeleteChannelMenuClickListener(this, dlg));
            dlg.addActionItem(item);
        }

        dlg.setAnimationStyle(3);
        dlg.setOnDismissListener(new PopupIconResetListener(this, realBtn));

        dlg.showMenu();
    }

    final void showDeleteConfirm() {
        CommonUtils.createCustomDialog(this, R.string.title_dialog,
                R.string.msg_ask_channel_delete, new ChannelRemoveCallback(this)).show();
    }

    final void testPassword() {
        if (currentChannel != null) {
            // Maps the check result: 200 shows success, 401 shows failure and opens
            // ChannelsChangePassword for this channel, and -1 or any other value shows the network
            // error toast.
            final int result = ChannelManager.checkChannelOutdate(this, currentChannel.typeId,
                    currentChannel);
            if (result == 200) {
                Toast.makeText(this, R.string.str_password_test_ok, Toast.LENGTH_SHORT).show();
            } else if (result == -1) {
                Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
            } else if (result == 401) {
                Toast.makeText(this, R.string.str_password_test_fail, Toast.LENGTH_SHORT).show();

                final Intent intent = new Intent(this, ChannelsChangePassword.class);
                intent.putExtra("metadata_uuid", currentChannel._id);
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
            }
        }
    }

    final void runRefresh() {
        if (Log.D()) {
            Log.d(logTag, "startRefresh");
        }

        // Runs RefreshProfileTask with no progress display and no busy check.
        RefreshProfileTask task = new RefreshProfileTask(this);
        task.execute(new String[0]);
    }

    final void refreshWithProgress() {
        if (Log.D()) {
            Log.d(logTag, "startRefresh");
        }

        // The visible progress bar doubles as a busy flag: while it shows, further calls start no
        // second LoadChannelsTask.
        if (refreshProgress.getVisibility() != View.VISIBLE) {
            refreshProgress.setVisibility(View.VISIBLE);

            LoadChannelsTask task = new LoadChannelsTask(this);
            task.execute(new String[0]);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the id is stored; initWithBundle reloads the channel through ChannelManager.
        if (currentChannel != null) {
            outState.putString("state_channel_id", currentChannel._id);
        }
    }

    @Override
    protected boolean initWithBundle(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            final String channel_id = savedInstanceState.getString("state_channel_id");

            if (Log.D()) {
                Log.d(logTag, "restoreState currentChannel.id = " + channel_id);
            }

            // If no channel id was saved, currentChannel stays null.
            if (channel_id != null) {
                currentChannel = ChannelManager.getChannelById(this, channel_id);
            }
        }

        return true;
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        Button btnRight = (Button)findViewById(R.id.title_bar_right_button);
        if (btnRight != null) {
            btnRight.setText(R.string.btn_add);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new ChannelsButtonClickListener(this));
        }
    }

    final void authorizeWeibo() {
        // A new Weibo client is made on each call; WeiboLoginListener receives the authorization
        // outcome.
        weiboClient = new Weibo();
        weiboClient.authorize(this, new WeiboLoginListener(this));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (Log.D()) {
            Log.d(logTag, "onCreateLoader id=" + id);
        }

        // Queries all columns and rows under ChannelsContract.CONTENT_URI, in default order.
        return new CursorLoader(this, ChannelsContract.CONTENT_URI, null, null, null, null);
    }

    public void bindChannels(Loader<Cursor> cursor, Cursor data) {
        if (Log.D()) {
            Log.d(logTag, "onLoadFinished");
        }
        // The CursorLoader keeps ownership of the cursor; the adapter only reads it until the next
        // swap.
        channelAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (Log.D()) {
            Log.d(logTag, "onLoaderReset");
        }

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        channelAdapter.swapCursor(null);
    }

    @Override
    public void onBackPressed() {
        // Back always returns notice type 401 with the all-accounts name and an empty target id,
        // under whatever resultCode holds.
        final Intent intent = new Intent();
        intent.putExtra("extra_notice_type", 401);
        intent.putExtra("extra_name", this.getString(R.string.notice_allchannel));
        intent.putExtra("extra_target_id", "");
        this.setResult(resultCode, intent);

        this.finish();
    }
}
