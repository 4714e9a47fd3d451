/*
 * Shows the comments on one message as a paged list, identified by a channel id and message id
 * taken from the launching intent or from saved state. On save, the loaded comments are written as
 * JSON strings; on restore they are read back without duplicates. fillContent starts a background
 * load when nothing is loaded yet or a load was cut short, then builds the list once and updates
 * the "more" footer. startComment opens a compose screen for the same message, and an OK result
 * from it closes this list. The resource loader passed to the adapter is created lazily, then
 * restarted in onStart and cancelled in onStop.
 */
package com.rennozo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.adapter.CommentAdapter;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.io.IOException;
import java.util.ArrayList;

public class CommentsToMessage extends BaseActivity {
	private CommentAdapter adapter;

	Channel channel;
	String messageId;

	/**
	 * Filled together during restore, so for restored entries commentIds.get(i) is the id of
	 * comments.get(i).
	 */
	final ArrayList<Comment> comments = new ArrayList<Comment>();
	final ArrayList<Long> commentIds = new ArrayList<Long>();

	Paging paging = new Paging();
	/**
	 * Starts at 0, so until something else sets it, an empty list counts as complete and
	 * refreshView hides the footer.
	 */
	int totalCount = 0;

	ListView listView;
	private View footerView;
	private ProgressBar progressBar;

	private int page = 1;
	private boolean loading;
	private boolean resultFailed = false;

	private String repostMessage;

	@Override
	protected int getLayoutResId() {
		return R.layout.comment_message;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_comments;
	}

	@Override
	protected void fillContent() {
		// A true loading flag restored from saved state means a load was interrupted by the save,
		// so it is started again.
		if (comments.size() == 0 || loading) {
			startLoadComments();
		}
		// initList has to run first, because refreshView uses footerView, which only initList
		// creates.
		initList();
		refreshView();
	}

	final void refreshView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// With totalCount 45, 40 loaded comments keep the footer visible, and 45 hide it. After a
		// failed compose result the empty view is hidden as well.
		if (comments.size() == totalCount) {
			footerView.setVisibility(View.GONE);
			if (resultFailed) {
				listView.getEmptyView().setVisibility(View.GONE);
			}
		} else {
			footerView.setVisibility(View.VISIBLE);
		}
	}

	final void advancePage() {

		// Pages hold 20 items. Starting from page 1, this requests page 1 and leaves page at 2.
		paging.count = 20;
		paging.page = page;
		page++;// This is for next page
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (channel != null)
			outState.putString("state_channel_id", channel._id);
		outState.putInt("state_page", page);
		if (messageId != null)
			outState.putString("state_message_id", messageId);
		if (repostMessage != null)
			outState.putString("state_repost_message", repostMessage);
		outState.putBoolean("state_is_loading", loading);
		// The comments key is written only when there are comments, and restore checks for null. A
		// comment that fails to serialize is skipped, so the saved list can be shorter.
		if (comments.size() > 0) {
			ArrayList<String> commentsArrayList = new ArrayList<String>();
			for (Comment comment : comments) {
				try {
					commentsArrayList.add(CommonUtils.toJson(comment));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			outState.putStringArrayList("state_current_comments",
					commentsArrayList);
		}
	}

	@Override
	protected boolean initWithBundle(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			channel = ChannelManager.getChannelById(this, savedInstanceState
					.getString("state_channel_id"));
			// The saved page is already the next one to fetch, because advancePage advanced it
			// before the save.
			page = savedInstanceState.getInt("state_page");
			messageId = savedInstanceState
					.getString("state_message_id");
			repostMessage = savedInstanceState
					.getString("state_repost_message");
			loading = savedInstanceState.getBoolean("state_is_loading",
					false);
			ArrayList<String> commentsArrayList = savedInstanceState
					.getStringArrayList("state_current_comments");
			if (commentsArrayList != null) {
				for (String json : commentsArrayList) {
					try {
						Comment comment = CommonUtils.fromJson(json,
								Comment.class);
						// Duplicates are detected with Comment equality, so a repeated JSON entry
						// is added once.
						if (comment != null && !comments.contains(comment)) {
							commentIds.add(comment.id);
							comments.add(comment);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// On restore only the channel must resolve. A missing message id does not fail here.
			return channel != null;
		}

		// Extract intent data
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}
		channel = ChannelManager.getChannelById(this,
				intent.getStringExtra("ExtraChannelId"));
		messageId = intent.getStringExtra("extra_msg_id");
		repostMessage = intent.getStringExtra("ExtraRepostMessage");
		if (Log.D())
			Log.d(logTag, "msgId = " + messageId + ", channel = " + channel);

		// A launch from an intent needs both a resolvable channel and a message id.
		if (channel != null && messageId != null)
			return true;

		return false;
	}

	private void startLoadComments() {
		CommentsLoadTask task = new CommentsLoadTask(this);
		task.execute(new Object[0]);
	}

	final void loadMore(View footer) {
		// The visible progress bar marks a footer load in progress, so repeated taps do not start
		// a second load. progressBar exists only after initList.
		if (progressBar.getVisibility() != View.VISIBLE) {
			if (Log.D())
				Log.d(logTag, "startFetchMore");
			progressBar.setVisibility(View.VISIBLE);
			startLoadComments();
		}
	}

	final void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	final void initList() {
		if (Log.D())
			Log.d(logTag, "initList");
		// Runs its setup only once. Later calls keep the existing adapter, list and footer.
		if (adapter == null) {
			adapter = new CommentAdapter(this, channel, comments,
					createFirstTouchListener(), getLoader());
			listView = (ListView) findViewById(android.R.id.list);
			listView.setFastScrollEnabled(true);
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setDivider(null);
			listView.setCacheColorHint(0);
			listView.setEmptyView(findViewById(R.id.empty));
			// Alpha 0 makes the row selector invisible, so rows show no pressed highlight.
			listView.getSelector().setAlpha(0);
			listView.setClickable(false);
			listView.setOnItemClickListener(new CommentItemClickListener(this));
			footerView = getLayoutInflater().inflate(
					R.layout.message_extra_row_view, null);
			((TextView) footerView.findViewById(R.id.txt_extra))
					.setText(R.string.str_more);
			progressBar = (ProgressBar) footerView
					.findViewById(R.id.progress_extra);
			// The footer is added before setAdapter, which older Android list views require.
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshView();
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();
		Button btn = (Button) findViewById(R.id.title_bar_right_button);
		if (btn != null) {
			btn.setText(R.string.btn_comment);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new RetryClickListener(this));
		}
	}

	final void startComment() {
		if (Log.D())
			Log.d(logTag, "startComment");

		Intent composeIntent = new Intent(this, CommentMessage.class);
		composeIntent.putExtra("extra_msg_id", messageId);
		composeIntent.putExtra("ExtraChannelId", channel._id);
		if (repostMessage != null)
			composeIntent.putExtra("ExtraRepostMessage", repostMessage);
		// Request code 0. onActivityResult does not check it, so every child result is handled the
		// same way.
		startActivityForResult(composeIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.D()) {
			Log.d(logTag, "onActivityResult resultCode = " + resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
		// A successful compose also closes this list. Any other result sets resultFailed, which
		// refreshView reads.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		} else {
			resultFailed = true;
		}
	}

	private ResourceLoader helper = null;

	private ResourceLoader getLoader() {
		// Created on first use and started at once. Later calls return the same instance.
		if (helper == null) {
			helper = new ResourceLoader(this, true, true, false, false);
			helper.start();
		}
		return helper;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Before the first getLoader call there is nothing to restart.
		if (helper != null) {
			helper.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stopping cancels the loader's pending work. onStart starts it again.
		if (helper != null) {
			helper.cancel();
		}
	}

}
