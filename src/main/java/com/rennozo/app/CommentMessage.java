/*
 * Composes a comment or repost on one message and sends it through a chosen channel.
 * initWithBundle reads the message, channel, mode and optional prefill text from saved state or
 * the launching intent, fillContent wires the editor and restores a saved draft, and setupButtons
 * attaches the listeners for sending, the emotion panel, mentions, topics and channel choice.
 * Every edit helper rebuilds the whole text and passes it through buildEmotionText, which turns
 * recognised emotion phrases into inline images. Drafts live in the "comment_pref_draft"
 * preferences, guarded by a separate config flag, and submitComment queues the network work
 * through TaskQueueManager according to mode.
 */
package com.rennozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.BaseActivity;
import com.rennozo.R;
import com.rennozo.channel.weibo.Emotion;
import com.rennozo.data.Atgroup;
import com.rennozo.data.Channel;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.EmotionStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.ui.ImeRelativeLayout;
import com.rennozo.ui.NormalCustomDialog;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.SpanParser;
import com.rennozo.util.TextSpan;

import java.util.ArrayList;
import java.util.List;

public class CommentMessage extends BaseActivity {

	// constants
	private static final int MODE_COMMENTS = 0;
	/**
	 * submitComment queues a type-7 task for this mode and a type-9 task, which also carries
	 * commentId, for MODE_COMMENT_REPOSTS.
	 */
	private static final int MODE_REPOSTS = 1;
	private static final int MODE_COMMENT_REPOSTS = 2;

	// internal data
	int mode = MODE_COMMENTS;
	int imeState;
	/**
	 * Backing list shared with trendAdapter; the adapter reads this same instance, so it must be
	 * mutated in place rather than replaced.
	 */
	final List<String> trendNames = new ArrayList<String>();
	NormalCustomDialog saveAtgroupDialog = null;
	NormalCustomDialogSelect atgroupDialog = null;
	/**
	 * Listener instance is created with the activity and attached to the editor in fillContent.
	 */
	private TextWatcher textWatcher = new CharCountWatcher(this);
	ArrayAdapter<String> trendAdapter = null;
	private EmotionAdapter emotionAdapter;

	// messages
	String messageId;
	String commentId;
	private String replyMessage;
	String commentMessage;
	String repostMessage;

	// temp data
	String draftText;

	Channel channel;
	/**
	 * True while the emotion grid panel is open; toggleEmotions, showSuggestions and onBackPressed
	 * each flip it when they change the panel, so the flag and the grid visibility stay paired.
	 */
	boolean emotionsShown;
	/**
	 * Lazily filled by getEmotions and used only for phrase lookup; the grid adapter keeps its own
	 * list fetched in toggleEmotions.
	 */
	private List<Emotion> emotions;

	// controls
	CheckBox repostCheckBox;
	EditText contentEditText;
	ListView trendList;
	ProgressDlg progressDlg;
	NormalCustomDialogSelect channelDialog;
	View sendToView;
	private TextView sendToText;
	TextView countText;

	@Override
	protected int getLayoutResId() {
		return R.layout.newcomment;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_comments;
	}

	/**
	 * The custom layout reports size changes to LayoutChangeListener, which is how the activity
	 * learns about the soft keyboard appearing or going away.
	 */
	private void initLayoutListener() {
		final ImeRelativeLayout myLayout = (ImeRelativeLayout) findViewById(R.id.ime_rl_detect);
		myLayout.setLayoutListener(new LayoutChangeListener(this));
	}

	@Override
	protected void fillContent() {
		sendToView = findViewById(R.id.rl_sendto);
		initLayoutListener();
		sendToText = (TextView) findViewById(R.id.txt_sendto_sg);
		sendToText.setVisibility(View.INVISIBLE);

		// channel can be null here when the stored id no longer resolves, so the target label
		// stays hidden.
		if (channel != null) {
			sendToText.setText(channel.profile.name);
			sendToText.setVisibility(View.VISIBLE);
		}

		trendList = (ListView) findViewById(android.R.id.list);
		countText = (TextView) findViewById(R.id.txt_count);
		contentEditText = (EditText) findViewById(R.id.edt_content);
		contentEditText.addTextChangedListener(textWatcher);
		contentEditText.setOnClickListener(new OptionalClickListener(this));
		contentEditText.requestFocus();

		// A reply prefill takes priority; the draft is only considered when no reply text was
		// passed, so a reply never overwrites or loads a draft.
		if (!TextUtils.isEmpty(replyMessage)) {
			contentEditText.setText(replyMessage);
			contentEditText.setSelection(replyMessage.length());

		} else {
			final boolean isSavedDraft = CommonUtils.getConfigBoolean(this,
					"comment_pref_draft_config", false);
			if (Log.D()) {
				Log.d(logTag, "initContent isSavedDraft = " + isSavedDraft);
			}
			// The flag is checked instead of the stored text, because saveDraft and clearDraft
			// keep both in step; the dialog then lets the user keep the loaded draft or start
			// fresh.
			if (isSavedDraft) {
				loadDraft();
				CommonUtils.createCustomDialog(this, R.string.title_dialog,
						R.string.dialog_hint_load_or_new,
						new ClearTextCallback(this)).show();
			}
		}

		repostCheckBox = (CheckBox) findViewById(R.id.cbx_repost);
		repostCheckBox.setOnCheckedChangeListener(new ToggleCheckListener(this));

		// remaining characters out of 140
		final int length = 140 - contentEditText.getText().toString().trim()
				.length();
		// For example an editor holding "hello " trims to 5 characters, so the counter shows 135.
		countText.setText(String.valueOf(length));
		countText.setOnClickListener(new ClearButtonClickListener(this));
	}

	@Override
	protected boolean initWithBundle(Bundle data) {
		// Restored state carries only mode and the three ids; reply, comment and repost texts are
		// not saved, and the method returns true even if the channel id no longer resolves.
		if (data != null) {
			messageId = data.getString("state_message_id");
			channel = ChannelManager.getChannelById(this,
					data.getString("state_channel_id"));
			commentId = data.getString("state_comment_id");
			mode = data.getInt("state_mode");
			return true;
		}

		final Intent intent = getIntent();
		if (intent == null) {
			return false;
		}

		messageId = intent.getStringExtra("extra_msg_id");
		channel = ChannelManager.getChannelById(this,
				intent.getStringExtra("ExtraChannelId"));
		// Without the extra the mode defaults to 1, which is MODE_REPOSTS.
		mode = intent.getIntExtra("ExtraMode", 1);
		commentId = intent.getStringExtra("ExtraCommentId");
		replyMessage = intent.getStringExtra("ExtraReplyMessage");
		commentMessage = intent.getStringExtra("ExtraCommentMessage");
		repostMessage = intent.getStringExtra("ExtraRepostMessage");

		// The screen cannot work without both a message and a resolvable channel, so returning
		// false rejects the launch.
		if (messageId == null || channel == null) {
			return false;
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outData) {
		super.onSaveInstanceState(outData);
		outData.putInt("state_mode", mode);
		outData.putString("state_comment_id", commentId);
		// Ids are written only when present, so a restored bundle lacking them yields null from
		// getString, matching their unset state.
		if (messageId != null) {
			outData.putString("state_message_id", messageId);
		}
		if (channel != null) {
			outData.putString("state_channel_id", channel._id);
		}
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();

		// The send button belongs to the title bar and may be absent from the layout, hence the
		// null check.
		final Button topRightButton = (Button) findViewById(R.id.title_bar_right_button);
		if (topRightButton != null) {
			topRightButton.setText(R.string.btn_send);
			topRightButton.setVisibility(View.VISIBLE);
			topRightButton.setOnClickListener(new CommentSendClickListener(this));
		}

		final Button btn_emotion = (Button) findViewById(R.id.btn_emotion);
		btn_emotion.setOnClickListener(new PanelClickListener(this));

		final Button btn_mention = (Button) findViewById(R.id.btn_at);
		btn_mention.setOnClickListener(new OptionClickListener(this));

		final Button btn_topic = (Button) findViewById(R.id.btn_trend);
		btn_topic.setOnClickListener(new PrimaryClickListener(this));

		final RelativeLayout rl_sendto = (RelativeLayout) findViewById(R.id.rl_sendto);
		rl_sendto.setOnClickListener(new SecondaryClickListener(this));
	}

	/**
	 * With exactly one channel there is nothing to choose, so no dialog is shown and the current
	 * channel stays as is.
	 */
	final void chooseChannel() {
		final ArrayList<Channel> channels = ChannelManager.getChannels(this);
		final int size = channels.size();
		if (size == 1) {
			return;
		}
		final ArrayList<Object> list = new ArrayList<Object>();
		// The channels are copied into an Object list because the selection dialog takes a generic
		// list.
		list.addAll(channels);
		channelDialog = new NormalCustomDialogSelect(this,
				R.string.title_dialog_channel, new ChannelSelectCallback(this),
				list, null, true);
		channelDialog.show();
	}

	final void applySelectedChannel() {
		if (Log.D()) {
			Log.d(logTag, "getChannel dialog = " + channelDialog);
		}
		if (channelDialog != null) {
			// The dialog records the chosen channel id in uuid; if that lookup fails, channel
			// becomes null while the label keeps its previous text.
			channel = ChannelManager.getChannelById(this, channelDialog.uuid);
			if (channel != null) {
				sendToText.setText(channel.profile.name);
				sendToText.setVisibility(View.VISIBLE);
			}
		}
	}

	final void insertTopic() {
		if (Log.D()) {
			Log.d(logTag, "startTopic");
		}
		if (contentEditText != null) {
			final String content = contentEditText.getText().toString();
			final String topic = "#请插入话题名称#";
			final int start = contentEditText.getSelectionStart();
			// end is the position just past the inserted placeholder; the placeholder is 9
			// characters, so with the cursor at 3 the text spans 3 to 12 and the selection below
			// becomes 4 to 11, exactly the 7 characters between the '#' marks.
			final int end = contentEditText.getSelectionStart()
					+ topic.length();
			// The placeholder is inserted at the selection start, so any selected text is kept
			// rather than replaced.
			final String after = content.substring(0, start) + topic
					+ content.substring(start);
			final SpannableString span = buildEmotionText(after);
			contentEditText.setText(span);
			// select the placeholder text between the two '#'
			contentEditText.setSelection(start + 1, end - 1);
			loadTrends();
		}
	}

	private void loadTrends() {
		new TrendsLoadTask(this).start();
	}

	final void startMentions() {
		if (Log.D()) {
			Log.d(logTag, "startMentions");
		}
		if (emotionsShown) {
			toggleEmotions();
		}
		final Intent intent = new Intent(this, Atgroups.class);
		startActivityForResult(intent, 1005);
	}

	/**
	 * The list is hidden first and reopened only when suggestions exist, so an empty result leaves
	 * nothing stale on screen.
	 */
	protected void showSuggestions() {
		if (trendAdapter != null) {
			trendAdapter.notifyDataSetChanged();
		}
		trendList.setVisibility(View.GONE);
		if (trendAdapter.getCount() > 0) {
			// Top padding pushes the suggestions below the typed lines; for example 3 lines of 40
			// px give 120 px of padding.
			final int height = contentEditText.getLineCount()
					* contentEditText.getLineHeight();
			trendList.setPadding(0, height, 0, 0);
			trendList.setVisibility(View.VISIBLE);
			// The emotion grid is closed so the two panels never show at once.
			if (emotionsShown) {
				final LinearLayout grid = (LinearLayout) findViewById(R.id.ll_grid);
				grid.setVisibility(View.GONE);
				emotionsShown = !emotionsShown;
			}
		}
	}

	final void initTrendAdapter() {
		if (trendAdapter == null) {
			if (Log.D()) {
				Log.d(logTag, "trendNames.size() = " + trendNames.size());
			}
			// The adapter is built once over trendNames, so later changes to that list need
			// notifyDataSetChanged.
			trendAdapter = new StringListAdapter(this, this, trendNames);
			trendList.setVerticalFadingEdgeEnabled(false);
			trendList.setDivider(null);
			trendList.setCacheColorHint(0);
			// Zero alpha on the selector removes the highlight drawn on touched rows.
			trendList.getSelector().setAlpha(0);
			trendList.setOnItemClickListener(new SuggestionClickListener(this));
			trendList.setAdapter(trendAdapter);
		}
	}

	/**
	 * Pairs with insertTopic: a selected placeholder is replaced by the chosen name, otherwise the
	 * name is appended to the trimmed text.
	 */
	void insertTrend(final String name) {
		final int start = contentEditText.getSelectionStart();
		final int end = contentEditText.getSelectionEnd();
		if (Log.D()) {
			Log.d(logTag, "setAtName start = " + start + ", end = " + end);
		}
		String content = contentEditText.getText().toString();

		final String oldStr = content.substring(start, end);

		if (Log.D()) {
			Log.d(logTag, "setAtName start = " + start + ", end = " + end
					+ ", oldStr = " + oldStr);
		}

		if (!TextUtils.isEmpty(oldStr)) {
			content = content.substring(0, start) + name + content.substring(end);
		} else {
			// With no selection, leading and trailing spaces are dropped before appending; for
			// example "ab " plus "x" becomes "abx", then a space is added below to give "abx ".
			content = content.trim() + name;
		}
		content += (" ");

		final SpannableString span = buildEmotionText(content);
		contentEditText.setText(span);

		final int length = content.length();
		// The cursor goes to the very end, after the added space, so typing continues cleanly.
		contentEditText.setSelection(length);
	}

	final void sendComment() {
		if (Log.D()) {
			Log.d(logTag, "startSendComment");
		}
		// Only surrounding whitespace is removed; a message of spaces alone counts as empty and
		// shows the warning toast.
		final String content = contentEditText.getText().toString().trim();
		if (content == null || content.length() <= 0) {
			final String message = "你还没有填写内容，请填写后发送。";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return;
		}
		final SendCommentTask sendTask = new SendCommentTask(this, content);
		// The dialog is created with the task and shown before the task starts, so it is visible
		// for the whole send.
		progressDlg = ProgressDlg.createSpinnerDlg(this,
				R.string.str_sending_comment, sendTask);
		progressDlg.show();
		sendTask.start();
	}

	final void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Opening the panel hides the keyboard and any suggestion list; closing it only hides the grid
	 * and returns early, leaving the grid setup below to the opening path.
	 */
	final void toggleEmotions() {
		emotionsShown = !emotionsShown;
		if (emotionsShown) {
			hideKeyboard();
		}
		final LinearLayout grid = (LinearLayout) findViewById(R.id.ll_grid);
		final GridView gridView = (GridView) findViewById(R.id.grid_emotions);
		gridView.setFastScrollEnabled(true);
		gridView.setVerticalFadingEdgeEnabled(false);
		gridView.setCacheColorHint(0);
		gridView.getSelector().setAlpha(0);
		if (!emotionsShown) {
			grid.setVisibility(View.GONE);
			return;
		}
		grid.setVisibility(View.VISIBLE);

		if (trendList.getVisibility() == View.VISIBLE) {
			trendList.setVisibility(View.GONE);
		}

		final WindowManager manager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		final int height = manager.getDefaultDisplay().getHeight();

		gridView.setVisibility(View.VISIBLE);
		final List<Emotion> list = EmotionStore.getInstance(this)
				.getHotEmotions(this);
		if (Log.D()) {
			Log.d(logTag, "loadEmotions list.size() = " + list.size());
		}
		if (list.size() > 0) {
			gridView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// More than 20 emotions cap the grid at half of the screen height minus 200 px; for
			// example a 1280 px tall display gives (1280 - 200) / 2 = 540 px, while smaller sets
			// wrap their content.
			final int div = (height - 200) / 2;
			if (list.size() > 20) {
				gridView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, div));
			}
		} else {
			grid.setVisibility(View.GONE);
		}
		// The adapter is built once with the first list fetched, and later openings reuse it.
		if (emotionAdapter == null) {
			emotionAdapter = new EmotionAdapter(this, this, list);
		}
		gridView.setAdapter(emotionAdapter);
		gridView.setOnItemClickListener(new CommentEmotionItemClickListener(this));
		return;
	}

	void insertEmotion(final int position) {
		final Emotion emotion = emotionAdapter.getItem(position);
		if (emotion == null) {
			return;
		}
		final String content = contentEditText.getText().toString();
		final int start = contentEditText.getSelectionStart();
		// The new cursor sits just after the inserted phrase; with the cursor at 5 and a
		// 4-character phrase it moves to 9.
		final int end = contentEditText.getSelectionStart()
				+ emotion.phrase.length();
		if (Log.D()) {
			Log.d(logTag, "getEmotion position = " + position + ", emotion = "
					+ emotionAdapter.getItem(position)
					+ ", start:end = " + start + ":" + end);
		}
		final String after = content.substring(0, start) + emotion.phrase
				+ content.substring(start);
		final SpannableString span = buildEmotionText(after);
		contentEditText.setText(span);
		contentEditText.setSelection(end);
		return;
	}

	/**
	 * Linear search over the cached hot emotions, returning the first entry whose phrase matches
	 * exactly, or null when nothing matches.
	 */
	private Emotion findEmotionByPhrase(final String phrase) {
		if (phrase == null) {
			return null;
		}
		final List<Emotion> list = getEmotions();
		if (list == null) {
			return null;
		}
		for (final Emotion emotion : list) {
			if (emotion.phrase.equals(phrase)) {
				return emotion;
			}
		}
		return null;
	}

	private List<Emotion> getEmotions()

	{
		// Loaded once per activity and then reused, so later changes in the store are not seen
		// here.
		if (emotions == null) {
			emotions = EmotionStore.getInstance(this).getHotEmotions(this);
		}
		return emotions;
	}

	/**
	 * Returns null for empty input, and setText(null) on the editor then clears it; otherwise the
	 * text is unchanged and only gains image spans.
	 */
	private SpannableString buildEmotionText(final String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		final ArrayList<TextSpan> emos = SpanParser.parseBrackets(text);
		final SpannableString span = new SpannableString(text);

		if (emos != null) {
			final int count = emos.size();
			if (count > 0) {
				if (Log.D()) {
					Log.d(logTag, "convertEmotion size = " + count);
				}
				for (int i = 0; i < count; i++) {
					final TextSpan item = emos.get(i);
					// Only emoticon spans whose phrase is known and whose image loads become
					// images; everything else stays as plain text.
					if (item.getType() == TextSpan.TYPE_EMOTICON) {
						final Emotion emotion = findEmotionByPhrase(item
								.getText());
						if (emotion != null) {
							final Drawable d = ImageUtils.loadEmotion(this,
									emotion.url);
							if (d != null) {
								// An ImageSpan draws nothing useful without bounds, so the
								// drawable is sized to its own intrinsic dimensions.
								d.setBounds(0, 0, d.getIntrinsicWidth(),
										d.getIntrinsicHeight());
								final ImageSpan image = new ImageSpan(d, 0);
								// Exclusive-exclusive keeps text typed at either edge of the
								// phrase outside the image span.
								span.setSpan(image, item.getStart(),
										item.getEnd(),
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}
			}

		}
		return span;
	}

	/**
	 * Each press closes one layer: the suggestion list first, then the emotion grid, and only then
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		if (trendList.getVisibility() == View.VISIBLE) {
			trendList.setVisibility(View.GONE);
		} else if (emotionsShown) {
			final LinearLayout grid = (LinearLayout) findViewById(R.id.ll_grid);
			grid.setVisibility(View.GONE);
			emotionsShown = !emotionsShown;
		} else {
			finish();
		}
	}

	private void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The editor supplies the window token that identifies which window's keyboard to hide.
		imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
	}

	private void loadDraft() {
		if (Log.D()) {
			Log.d(logTag, "loadDraft");
		}
		final SharedPreferences sp = getApplicationContext()
				.getSharedPreferences("comment_pref_draft",
						Context.MODE_PRIVATE);
		// A missing draft reads as an empty string, which leaves the editor untouched and puts the
		// cursor at 0.
		final String content = sp.getString("comment_pref_draft_content", "");
		if (!TextUtils.isEmpty(content)) {
			contentEditText.setText(buildEmotionText(content));
		}
		final int length = content.length();
		contentEditText.setSelection(length);
	}

	/**
	 * Blank text returns early, before clearDraft, so an earlier saved draft survives an empty
	 * editor.
	 */
	final void saveDraft() {
		final String content = contentEditText.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			return;
		}
		clearDraft();
		final SharedPreferences sp = getApplicationContext()
				.getSharedPreferences("comment_pref_draft",
						Context.MODE_PRIVATE);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString("comment_pref_draft_content", content);
		// commit writes synchronously, so the text is stored before the flag is raised.
		spe.commit();

		CommonUtils.putConfigBoolean(this, "comment_pref_draft_config", true);
	}

	/**
	 * Removes the stored text and lowers the flag, so fillContent no longer offers a draft.
	 */
	final void clearDraft() {
		final SharedPreferences sp = getApplicationContext()
				.getSharedPreferences("comment_pref_draft",
						Context.MODE_PRIVATE);
		final SharedPreferences.Editor spe = sp.edit();
		spe.remove("comment_pref_draft_content");
		spe.commit();

		CommonUtils.putConfigBoolean(this, "comment_pref_draft_config", false);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (Log.D()) {
			Log.d(logTag, "onActivityResult resultCode = " + resultCode
					+ ", requestCode = " + requestCode);
		}
		// Only successful results are handled; any other result, including a cancel, is ignored
		// and never reaches the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 1005 is the request code used by startMentions for the at-group picker.
			case 1005:
				loadAtgroupResult(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	private void loadAtgroupResult(final Intent data) {
		// The picked group text is appended directly to the end with no separator, and the cursor
		// is moved after it.
		final String atgroup = data
				.getStringExtra("extra_atgroup");
		if (Log.D()) {
			Log.d(logTag, "loadAtgroup atgroup = " + atgroup);
		}
		if (atgroup != null) {
			String content = contentEditText.getText().toString();
			content += (atgroup);
			final int length = content.length();
			final SpannableString span = buildEmotionText(content);
			contentEditText.setText(span);
			contentEditText.setSelection(length);
		}
	}

	void showSaveAtgroupDialog(final ArrayList<UserWithPinYinHeaderChar> list) {
		final int count = CommonUtils.getConfigInt(this,
				"pref_atgroup_number", 0);
		// The first ten saves suggest a preset name indexed by the stored count; for example a
		// count of 2 suggests presetGroupNames[2].
		if (count < 10) {
			final String defaultName = AtGroupManager.presetGroupNames[count];
			saveAtgroupDialog = CommonUtils.createCustomDialog(this, "保存at分组",
					"以下面的名字保存at分组？", defaultName, true,
					new CreateAtgroupCallback(this, defaultName, count, list));
			saveAtgroupDialog.show();

		} else {
			// Past ten groups the user picks an existing group to overwrite; with no groups found
			// nothing is shown and the method just returns.
			final ArrayList<Atgroup> groups = AtGroupManager.findGroups(this,
					null);
			if (Log.D()) {
				Log.d(logTag, "saveAtgroup groups = " + groups);
			}

			if (groups == null || groups.size() == 0) {
				return;
			}

			final ArrayList<Object> list2 = new ArrayList<Object>();
			list2.addAll(groups);

			atgroupDialog = new NormalCustomDialogSelect(this,
					R.string.title_dialog_atgroup, new UpdateAtgroupCallback(
							this, list), list2, null, true);
			atgroupDialog.show();
		}
	}

	final void saveAtgroupsFromText() {
		if (Log.D()) {
			Log.d(logTag, "saveAtgroup");
		}
		final String text = contentEditText.getText().toString().trim();
		final ArrayList<TextSpan> spans = SpanParser.parseMentions(text);
		if (spans == null) {
			finishWithResult();
			return;
		}
		final ArrayList<UserWithPinYinHeaderChar> atgroups = new ArrayList<UserWithPinYinHeaderChar>();
		final int count = spans.size();
		for (int i = 0; i < count; i++) {
			// substring(1) drops the first character of each mention span, leaving the bare name.
			final String atgroup = spans.get(i).getText().substring(1);
			final UserWithPinYinHeaderChar user = new UserWithPinYinHeaderChar(
					this, atgroup);
			// Each distinct name is kept once and pushed to the front of the recent group, so
			// repeats do not reorder it twice.
			if (!containsUser(atgroups, user)) {
				atgroups.add(user);
				final Atgroup group = AtGroupManager.getGroupById(this,
						"atgroup_recent0");
				if (group != null) {
					AtGroupManager.addMemberToFront(this, group, atgroup);
				}
			}
		}
		if (Log.D()) {
			Log.d(logTag, "saveAtgroup size = " + count);
		}
		// count is the number of mention spans, repeats included; for example four mentions of
		// three distinct names still exceed 3 and can prompt the save dialog.
		if (count <= 3
				|| AtGroupManager.hasGroupWithSameMembers(this, atgroups)) {
			finishWithResult();
			return;
		} else {
			// show dialog text
			showSaveAtgroupDialog(atgroups);
		}
	}

	/**
	 * Linear scan that treats two users as equal when compareTo returns 0.
	 */
	private boolean containsUser(
			final ArrayList<UserWithPinYinHeaderChar> list,
			final UserWithPinYinHeaderChar item) {
		final int size = list.size();
		for (int i = 0; i < size; i++) {
			final UserWithPinYinHeaderChar atgroup = list.get(i);
			if (atgroup.compareTo(item) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the channel passed in rather than the field, paired with messageId and, for comment
	 * reposts, commentId.
	 */
	void submitComment(final Channel channel, final String content) {
		if (mode == MODE_REPOSTS) {
			TaskQueueManager.getInstance(this).addTaskType7(this, channel._id,
					messageId, content);
		} else if (mode == MODE_COMMENT_REPOSTS) {
			TaskQueueManager.getInstance(this).addTaskType9(this, channel._id,
					messageId, commentId, content);
		}
	}
}
