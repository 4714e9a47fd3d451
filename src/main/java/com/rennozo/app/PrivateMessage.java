/*
 * Shows one private-message conversation and lets the user send, copy or delete messages.
 * initWithBundle requires the message-id extra. fillContent looks up the cached DirectCount and
 * the message for that id, then fills the messages list with every message between its sender and
 * recipient. It resolves the owning channel from the DirectCount; if the channel is gone it shows
 * a toast and finishes. Otherwise it binds the sender's profile header, wires the send button and
 * builds the list. Sending runs SendPrivateMessageTask behind a spinner dialog, and the lazily
 * started ResourceLoader is cancelled in onDestroy.
 */
package com.rennozo.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.adapter.PrivateMessageAdapter;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.DirectCount;
import com.rennozo.data.Channel;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

import popup.action.menu.ActionDialog;
import popup.action.menu.ActionMenuItem;

public class PrivateMessage extends BaseActivity {
    /**
     * fillContent replaces this list before initListView hands it to the adapter, so
     * notifyDataSetChanged reflects changes made to that same list object.
     */
    List<UMessage> messages = new ArrayList();
    String messageId;
    Channel channel;
    ActionDialog actionMenu;
    private ResourceLoader imageLoader;
    private PrivateMessageAdapter messageAdapter;
    private ListView messageList;
    private View.OnClickListener itemClickListener = new PrivateMessageItemClickListener(this);

    ProgressDlg progressDialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.private_message;
    }

    @Override
    protected int getTitleResId() {
        return R.string.folder_private;
    }

    @Override
    protected void fillContent() {
        DirectCount directCount = CacheStore.getInstance(this).getDirectCount(this.messageId);

        UMessage privateMessage = MessageUtil.getMessage(this, 11, this.messageId);

        this.messages = MessageStore.getInstance(this).queryPrivateMessages(privateMessage.sender, privateMessage.to);

        this.channel = ChannelManager.getChannelById(this, directCount.channelId);
        if (this.channel == null) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, "私信所属帐号已删除",0).show();
            // The rest of the setup is skipped, so the list and the send button are never
            // initialised on this path.
            finish();
        }
        else {
            bindProfile(this.channel, privateMessage.senderInfo);
            Button sendButton = (Button) findViewById(R.id.btn_send);
            // The send listener keeps the original message, which is passed on to sendMessage when
            // the button is clicked.
            sendButton.setOnClickListener(new PrivateMessageClickListener(this, privateMessage));

            initListView();
            refreshList();
        }
    }

    final void refreshList() {
        if (Log.D()) {
            Log.d(this.logTag, "refreshList adapter.getCount() = " +
                    this.messageAdapter.getCount());
        }
        if (this.messageAdapter != null) {
            this.messageAdapter.notifyDataSetChanged();
        }

        // Scrolls to the newest message; with 5 messages the selection is position 4.
        this.messageList.setSelection(this.messages.size() - 1);
    }

    void sendMessage(UMessage message) {
        EditText msg = (EditText) findViewById(R.id.txt);
        String content = msg.getText().toString();
        if ((content == null) || (content.equals(""))) {
            Toast.makeText(this, "私信内容不能为空", 0).show();
        } else if ((this.progressDialog == null) || (!this.progressDialog.isShowing())) {
            BackgroundTask<Void, Integer, Object> task = new SendPrivateMessageTask(this, message, content, msg);
            // The dialog is created with the task and shown before execute, so it is on screen for
            // the whole send.
            this.progressDialog = ProgressDlg.createSpinnerDlg(this, R.string.str_sending_private, task);
            this.progressDialog.show();
            task.execute(new Void[0]);
        }
    }

    private void initListView() {
        // The adapter and list are configured only once; later refreshes go through refreshList.
        if (this.messageAdapter == null) {
            this.messageAdapter = new PrivateMessageAdapter(this, this.channel,
                    this.messages, this.itemClickListener);

            this.messageList = ((ListView) findViewById(android.R.id.list));
            this.messageList.setFastScrollEnabled(true);
            this.messageList.setVerticalFadingEdgeEnabled(false);
            this.messageList.setDivider(null);
            this.messageList.setCacheColorHint(0);
            // The empty view takes over whenever the adapter reports no messages.
            this.messageList.setEmptyView(findViewById(R.id.empty));
            this.messageList.getSelector().setAlpha(0);
            this.messageList.setClickable(false);
            this.messageList.setAdapter(this.messageAdapter);
        }
    }

    @Override
    protected boolean initWithBundle(Bundle bundle) {
        Intent intent = getIntent();
        if (intent != null) {
            this.messageId = intent.getStringExtra("ExtraPrivateMsgId");
            // A missing message-id extra makes initialisation fail.
            return (this.messageId != null);
        }

        return false;
    }

    /**
     * Returns true only when the portrait drawable is available at once; false covers no profile,
     * no image URL, no channel, and a queued asynchronous load.
     */
    private boolean bindProfile(Channel channel, Profile profile) {
        if (profile == null) {
            return false;
        }

        int fontSize = AppStatusUtil.getFontSize(this);
        TextView mNickname = (TextView) findViewById(R.id.txt_nickname);
        mNickname.setTextSize(fontSize);
        TextPaint tp = mNickname.getPaint();
        if (tp != null) {
            tp.setFakeBoldText(true);
        }
        mNickname.setText(profile.screen_name);

        ImageView mVerified = (ImageView) findViewById(R.id.img_v);
        // The verified icon is only ever made visible here; for unverified profiles the layout's
        // own visibility stands.
        if (profile.verified) {
            mVerified.setVisibility(View.VISIBLE);
        }

        String profileUrl = profile.profile_image_url;
        if (profileUrl == null) {
            return false;
        } else {
            ImageView mImage = (ImageView) findViewById(R.id.img_portrait);

            Drawable profileDrawable = ImageUtils.loadDrawable(this, profileUrl);
            if (profileDrawable != null) {
                mImage.setImageDrawable(profileDrawable);
                return true;
            } else {
                if (channel == null) {
                    return false;
                }
                // The view is tagged with its URL before the asynchronous image task is queued
                // with ImageUtils.imageSetter.
                mImage.setTag(profileUrl);
                getImageLoader().addImageTask(channel, profileUrl, 2, mImage,
                        ImageUtils.imageSetter);
            }
        }

        return false;
    }

    /**
     * Created and started on first use only, so no loader runs when every portrait is already
     * available.
     */
    private ResourceLoader getImageLoader() {
        if (this.imageLoader == null) {
            this.imageLoader = new ResourceLoader(this, true, true, false, false);

            this.imageLoader.start();
        }

        return this.imageLoader;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader's workers run until it is cancelled.
        if (this.imageLoader != null) {
            this.imageLoader.cancel();
        }
    }

    void showMessageMenu(View view, UMessage message) {
        if (Log.D()) {
            Log.d(this.logTag, "ActionMenu click.");
        }

        View mActionTarget = view.findViewById(R.id.panel_content);

        // The menu is kept in a field, and holds two items: copy text and delete.
        this.actionMenu = new ActionDialog(mActionTarget, this.handler);
        ActionMenuItem menuItem = new ActionMenuItem();
        menuItem.setTitle("复制文本");
        menuItem.setOnClickListener(new CopyMessageClickListener(this, message));

        this.actionMenu.addActionItem(menuItem);

        menuItem = new ActionMenuItem();
        menuItem.setTitle("删除");
        menuItem.setOnClickListener(new DeleteMessageClickListener(this, message));

        this.actionMenu.addActionItem(menuItem);

        this.actionMenu.setAnimationStyle(3);

        this.actionMenu.setOnDismissListener(new PrivateMessagePopupDismissListener(this));

        // The menu opens with an offset of 160 from the message's content panel.
        this.actionMenu.showMenuWithOffset(160);
    }

    final void confirmDelete(UMessage message) {
        // Deletion happens only if the user confirms; DeleteMessageDialogCallback carries the
        // message to delete.
        CommonUtils.createCustomDialog(this, R.string.title_dialog, R.string.dialog_hint_delete_private, new DeleteMessageDialogCallback(this, message))
                .show();
    }

}
