/*
 * Full-screen popup that pages through a list of message ids borrowed from the screen that opened
 * it, with a command panel for share, repost, comment, delete, favorite and auto-play. The
 * constructor picks the id list by popupFrom and builds the window only when that list is
 * non-empty. It hands the content frame to FlingPopupMediator, which builds the pages and calls
 * back here when pages change. Button listeners reach the selected page's MessageRowFiller through
 * getSelectedMessageHolder, and onClose returns the opener to the message shown last. Auto-play
 * state is the volatile playing flag, which startPlay sets and stopPlay clears.
 */
package com.rennozo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.rennozo.Messages;
import com.rennozo.MessagesOnline;
import com.rennozo.R;
import com.rennozo.business.MessageUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.PlayButton;
import com.rennozo.data.TaskItem;
import com.rennozo.data.UMessage;
import com.rennozo.data.WebviewFile;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.ui.AnimLinearLayout;
import com.rennozo.ui.PopupViewMediator;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class FlingMessagePopup {
	final static String TAG = "RennoZo." +
			FlingMessagePopup.class.getSimpleName();
	private AnimLinearLayout commandPanel;

	PopupViewMediator mediator;
	/**
	 * The flag is volatile so that a write made on one thread is seen by reads on another thread.
	 */
	public volatile boolean playing = false;
	ArrayList<Object> pendingItems = new ArrayList();
	final View.OnTouchListener touchStopListener = new TouchStopListener(this);
	ProgressDlg progressDialog;
	private PopupWindow popupWindow;
	private int statusBarHeight;
	Button favoriteButton;
	Button deleteButton;
	Messages messagesActivity;
	private Search searchActivity;
	MessagesOnline onlineMessages;
	final Activity activity;
	LayoutInflater inflater;
	final ResourceLoader loader;
	final View anchorView;
	/**
	 * Both sizes come from the default display in the constructor; the height excludes the status
	 * bar, so the popup fills the screen below it.
	 */
	final int popupWidth;
	private final int popupHeight;
	final int popupFrom;
	final int folderType;
	MessageListFragment messageList;
	final ArrayList<String> messageIds;
	/**
	 * These stay at 160 unless the display metrics report a value above 10.
	 */
	float dpiX = 160.0f;
	float dpiY = 160.0f;
	/**
	 * This is true only for popupFrom 1 when the current fragment's folderType is 10.
	 */
	boolean useCompactMode;
	/**
	 * The delay is in seconds and comes from the list_preference_autoplay preference, which
	 * defaults to 4; startPlay multiplies it by 1000.
	 */
	volatile int autoPlayDelay;

	public FlingMessagePopup(Activity activity, int anchorId,
                             String msgId, ResourceLoader loader, int popupFrom, int folderType) {
		this.activity = activity;
		this.loader = loader;
		this.popupFrom = popupFrom;
		this.folderType = folderType;
		this.anchorView = activity.findViewById(anchorId);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		if (dm != null) {
			if (dm.xdpi > 10.0f) {
				this.dpiX = dm.xdpi;
			}
			if (dm.ydpi > 10.0f) {
				this.dpiY = dm.ydpi;
			}
			// fall back to the scaled density when the reported dpi values disagree
			if (((double) Math.abs(this.dpiX - this.dpiY)) > 20.0d) {
				// Example: xdpi 240 and ydpi 160 differ by 80, so with scaledDensity 1.5 both
				// become 240.
				this.dpiX = dm.scaledDensity * 160.0f;
				this.dpiY = dm.scaledDensity * 160.0f;
			}
		}
		// The top of the visible display frame is taken as the status bar height; show uses it as
		// the popup's y offset.
		View view = activity.getWindow().findViewById(
				16908290);
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		this.statusBarHeight = frame.top;
		if (Log.D()) {
			Log.d(TAG, "ViewMessageFlingPopup statusbarHeight = " +
					this.statusBarHeight);
		}
		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		this.popupWidth = wm.getDefaultDisplay().getWidth();
		// Example: an 800-pixel display with a 38-pixel status bar gives a 762-pixel popup.
		this.popupHeight = wm.getDefaultDisplay().getHeight() -
				this.statusBarHeight;
		// popupFrom 1 reads the Messages fragment, 2 reads MessagesOnline and 3 reads Search; any
		// other value reads the fragment like 1 but leaves compact mode off. The casts require the
		// activity to match popupFrom.
		if (popupFrom == 1) {
			this.messagesActivity = (Messages) activity;
			this.messageList = this.messagesActivity.getCurrentFragment();
			this.useCompactMode = this.messageList.folderType == 10;
			this.messageIds = this.messageList.msgIds;
		} else if (popupFrom == 2) {
			this.onlineMessages = (MessagesOnline) activity;
			this.messageIds = this.onlineMessages.getMsgIdsList();
		} else if (popupFrom == 3) {
			this.searchActivity = (Search) activity;
			this.messageIds = this.searchActivity.getMessageIds();
		} else {
			this.messagesActivity = (Messages) activity;
			this.messageList = this.messagesActivity.getCurrentFragment();
			this.messageIds = this.messageList.msgIds;
		}
		// With no ids, popupWindow stays null and neither the views nor the mediator are built, so
		// show does nothing.
		if (this.messageIds != null && this.messageIds.size() > 0) {
			this.popupWindow = new PopupWindow((Context) activity);
			this.popupWindow.setBackgroundDrawable(null);
			this.inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = this.inflater
					.inflate(R.layout.popup_fling, null);
			BackKeyFrameLayout container = new BackKeyFrameLayout(this, activity);
			container.addView(contentView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			this.popupWindow.setContentView(container);
			initViews(contentView, msgId);
		}
	}

	/**
	 * Ends auto-play: it clears the keep-screen-on flag and shows the panel again, which also
	 * refreshes the selected message's buttons.
	 */
	public void stopPlay() {
		this.playing = false;
		this.activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		showPanel();
	}

	/**
	 * This must run after messageIds is set, because the mediator is built over that list with
	 * msgId as its first selected key.
	 */
	private void initViews(View popupView, String msgId) {
		FrameLayout frameLayout = (FrameLayout) popupView
				.findViewById(R.id.ContentPlaceHolder);
		this.mediator = new FlingPopupMediator(this,
				this.activity, frameLayout, this.messageIds, msgId);
		Button button = (Button) popupView.findViewById(R.id.btn_share);
		button.setOnClickListener(new ShareClickListener(this));
		button = (Button) popupView.findViewById(R.id.btn_repost);
		button.setOnClickListener(new RepostClickListener(this));
		button = (Button) popupView.findViewById(R.id.btn_comment);
		button.setOnClickListener(new CommentClickListener(this));
		this.deleteButton = (Button) popupView.findViewById(R.id.btn_del);
		this.deleteButton.setOnClickListener(new DeleteClickListener(this));
		this.favoriteButton = (Button) popupView.findViewById(R.id.btn_favorite);
		this.favoriteButton.setOnClickListener(new FavoriteClickListener(this));
		button = (Button) popupView.findViewById(R.id.btn_play);
		button.setOnClickListener(new PlayClickListener(this));
		this.commandPanel = (AnimLinearLayout) popupView
				.findViewById(R.id.panel_cmd);
		this.commandPanel.setShowAnim(R.anim.grow_from_bottom);
		this.commandPanel.setHideAnim(R.anim.shrink_from_top_slow);
		this.autoPlayDelay = CommonUtils.getDefaultInt(this.activity,
				"list_preference_autoplay", 4);
	}

	/**
	 * Returns true for an empty id list; otherwise it returns true only when the selected page's
	 * key equals the last id. A null list or no selected key gives false.
	 */
	final boolean isLastPageSelected() {
		if (this.messageIds != null) {
			int total = this.messageIds.size();
			if (total <= 0) {
				return true;
			}
			PageView pageView = this.mediator.getSelectedPageView();
			if (pageView != null && pageView.pageKey != null) {
				return pageView.pageKey.equals(this.messageIds
						.get(total - 1));
			}
		}
		return false;
	}

	/**
	 * An animated hide uses the panel's shrink animation; otherwise the panel is set to GONE at
	 * once.
	 */
	private void hidePanel(boolean animated) {
		if (animated) {
			this.commandPanel.startHideAnim();
		} else {
			this.commandPanel.setVisibility(View.GONE);
		}
	}

	private void showPanel() {
		this.commandPanel.startShowAnim();
		if (this.mediator != null) {
			flingToNextMessage();
		}
	}

	final String getSelectedMessageId() {
		MessageRowFiller rowFiller = getSelectedMessageHolder();
		return rowFiller != null ? rowFiller.messageId : null;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		this.popupWindow.setOnDismissListener(listener);
	}

	/**
	 * Returns null when the file has no orgUrl, when the resolver returns null or two characters
	 * or fewer (so "{}" is rejected), or when JSON parsing fails. Keys missing from the JSON leave
	 * the matching PlayButton field unset.
	 */
	PlayButton parsePlayButton(WebviewFile webviewFile,
                                       String html) {
		PlayButton result = null;
		String url = webviewFile.orgUrl;
		if (url != null) {
			url = VideoUrlResolver.getPlayButton(this.activity, url, html);
			if (url != null && url.length() > 2) {
				try {
					JsonNode root = CommonUtils.parseJson(url);
					PlayButton playButton = new PlayButton();
					JsonNode jsonNode = root.get("imageUrl");
					if (jsonNode != null) {
						playButton.imageUrl = jsonNode.getTextValue();
					}
					jsonNode = root.get("lowQuality");
					if (jsonNode != null) {
						playButton.lowQuality = jsonNode.getTextValue();
					}
					jsonNode = root.get("highQuality");
					if (jsonNode != null) {
						playButton.highQuality = jsonNode.getTextValue();
					}
					result = playButton;
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Does nothing when the window was never built or parent is null; otherwise it places the
	 * window at (0, statusBarHeight) and makes it focusable.
	 */
	public void show(View parent) {
		if (Log.D()) {
			Log.d(TAG, "show");
		}
		if (this.popupWindow != null && parent != null) {
			this.popupWindow.setWidth(this.popupWidth);
			this.popupWindow.setHeight(this.popupHeight);
			this.popupWindow.setTouchable(true);
			this.popupWindow.setFocusable(true);
			this.popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
			this.popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY,
					0, this.statusBarHeight);
		}
	}

	public void close() {
		if (Log.D()) {
			Log.d(TAG, "close");
		}
		this.popupWindow.dismiss();
	}

	/**
	 * Tells the mediator that the shared id list changed; this does nothing before the mediator
	 * exists.
	 */
	public void refreshList() {
		if (this.mediator != null) {
			this.mediator.notifyDatasetChanged(this.messageIds);
		}
	}

	/**
	 * Gives the same result as getSelectedMessageId.
	 */
	public String getCurrentMessageId() {
		MessageRowFiller rowFiller = getSelectedMessageHolder();
		return rowFiller == null ? null : rowFiller.messageId;
	}

	/**
	 * popupFrom 1 also leaves full screen and selects the message in the fragment, 2 scrolls the
	 * online list, and 3 selects it in search. Other values, or no selected message, skip the
	 * selection.
	 */
	public void onClose() {
		if (Log.D()) {
			Log.d(TAG, "onClose popupFrom = " + this.popupFrom);
		}
		if (this.popupFrom == 1) {
			this.messagesActivity.exitFullScreen();
		}
		String msgId = getSelectedMessageId();
		if (Log.D()) {
			Log.d(TAG, "onClose msgId = " + msgId);
		}
		if (msgId != null) {
			if (this.popupFrom == 1) {
				this.messageList.selectMessage(msgId);
			} else if (this.popupFrom == 2) {
				this.onlineMessages.scrollToMessage(msgId);
			} else if (this.popupFrom == 3) {
				this.searchActivity.selectMessage(msgId);
			}
		}
	}

	/**
	 * The page's tag holds the MessageRowFiller that FlingPopupMediator.getView stores; it returns
	 * null when there is no mediator, no selected page, or no filler on the tag.
	 */
	final MessageRowFiller getSelectedMessageHolder() {
		if (this.mediator != null) {
			PageView pageView = this.mediator.getSelectedPageView();
			if (pageView != null && (pageView.getTag() instanceof MessageRowFiller)) {
				return (MessageRowFiller) pageView.getTag();
			}
		}
		return null;
	}

	/**
	 * With a selected row, this only refreshes the favorite and delete buttons from the stored
	 * message and returns; the mediator flings to the next page only when no row is selected.
	 */
	final void flingToNextMessage() {
		MessageRowFiller rowFiller = getSelectedMessageHolder();
		if (rowFiller != null) {
			UMessage item = MessageUtil.getMessage(this.activity,
					this.folderType, rowFiller.messageId);
			// If the message is not found for this folderType, the buttons are left as they are.
			if (item != null) {
				rowFiller.updateFavoriteButton(item);
				rowFiller.updateDeleteButton(item);
				return;
			}
			return;
		}
		this.mediator.flingToNext();
	}

	/**
	 * Does nothing if playback is already running. Otherwise it hides the panel, sets playing,
	 * adds window flag 128, and posts AutoFlipRunnable through favoriteButton after the delay; the
	 * default 4 seconds becomes 4000 ms.
	 */
	final void startPlay() {
		if (!this.playing) {
			if (Log.D()) {
				Log.d(TAG, "startPlay");
			}
			hidePanel(true);
			this.playing = true;
			this.activity.getWindow().addFlags(128);
			this.favoriteButton.postDelayed(
                    new AutoFlipRunnable(this), (long) (this.autoPlayDelay * 1000));
		}
	}

	final void launchRepostMessage(String msgId) {
		if (Log.D()) {
			Log.d(TAG, "launchRepostMessage uuid=" + msgId);
		}
		UMessage msg = MessageUtil.getMessageById(this.activity, msgId);
		if (Log.D()) {
			Log.d(TAG, "launchRepostMessage msg=" + msg);
		}
		Intent intent = new Intent(this.activity,
                NewMessage.class);
		intent.putExtra("extra_launch_mode", 3);
		intent.putExtra("extra_folder_type", this.folderType);
		intent.putExtra("extra_msg_id", msgId);
		if (msg != null && msg.orgMsg != null) {
			intent.putExtra("extra_repost_string", "//@" +
                    msg.nickName + " " + msg.body);
		}
		this.activity.startActivity(intent);
	}

	/**
	 * Sends the same extras as launchRepostMessage, but takes the repost text from the caller, and
	 * it logs without checking Log.D.
	 */
	void launchRepostWithContent(String uuid,
                                          String str2) {
		Log.d(TAG, "launchRepostMessage uuid=" + uuid + ", content = " + str2);
		Intent intent = new Intent((Context) this.activity,
                NewMessage.class);
		intent.putExtra("extra_launch_mode", 3);
		intent.putExtra("extra_folder_type", this.folderType);
		intent.putExtra("extra_msg_id", uuid);
		intent.putExtra("extra_repost_string", str2);
		this.activity.startActivity(intent);
	}

	final void toggleFavorite(String msgId, ArrayList<Object> favIdList, boolean favorite) {
		if (msgId != null) {
			String id = "togglefav_" + msgId;
			TaskItem item = new TaskItem();
			item.id = id;
			item.content = msgId;
			if (favorite) {
				item.taskType = 1;
			} else {
				item.taskType = 2;
			}
			int queueUpdateResult = MessageUtil.processTask(this.activity,
					this.folderType, item, favIdList);
			int resId;
			if (queueUpdateResult == 1) {
				if (item.taskType == 1) {
					resId = R.string.alert_set_favorite;
				} else {
					resId = R.string.alert_cancel_favorite;
				}
				this.activity.runOnUiThread(new ToastRunnable(this, resId));
			} else {
				UMessage message = MessageUtil.getMessage(this.activity,
						this.folderType, msgId);
				Iterator<Object> iterator = favIdList.iterator();
				while (iterator.hasNext()) {
					Object obj = iterator.next();
					// Entries that are not a Channel are skipped. A message missing from storage
					// queues nothing, but the error toast is still shown.
					if (message != null && obj instanceof Channel) {
						Channel channel = (Channel) obj;
						if (item.taskType == 1) {
							TaskQueueManager.getInstance(this.activity)
									.addFavoriteTaskType15(this.activity,
											channel._id,
											message.innerId,
											message.body);

						} else {
							TaskQueueManager.getInstance(this.activity)
									.addFavoriteTaskType16(this.activity,
											channel._id,
											message.innerId,
											message.body);
						}
					}
				}
				this.activity.runOnUiThread(new ShowAddTodoErrorRunnable(this));
			}
		}
	}
}
