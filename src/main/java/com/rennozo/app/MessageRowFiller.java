/*
 * Renders one message as a page in the fling popup and handles the actions offered on that page.
 * setContentView loads the message and its channel, and stores rowView, messageId and channel,
 * which every later method reads. It then runs fillRow, which fills the sender, body, reposted
 * original, time, source and count buttons, and starts link-preview loading. The other
 * package-level methods either update an already-filled row (play panel, embedded web view, GIF
 * attachment, count buttons, images) or start an action on the current message (comments,
 * favorite, delete, share). The listeners, threads and tasks created here are all given this
 * instance, and the host FlingMessagePopup supplies the activity, image loader, message id list,
 * layout metrics and mode flags.
 */
package com.rennozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennozo.R;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.Count;
import com.rennozo.data.Channel;
import com.rennozo.data.PlayButton;
import com.rennozo.data.Profile;
import com.rennozo.data.UMessage;
import com.rennozo.data.WebviewFile;
import com.rennozo.init.VideoUrlResolver;
import com.rennozo.provider.ChannelManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.ui.CustomGifView;
import com.rennozo.ui.LocalWebView;
import com.rennozo.ui.NormalCustomDialogSelect;
import com.rennozo.ui.ProgressDlg;
import com.rennozo.ui.TagActionItem;
import com.rennozo.ui.VerticalQuickAction;
import com.rennozo.ui.fling.PageView;
import com.rennozo.util.BackgroundTask;
import com.rennozo.util.ClipboardUtil;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.ImageLoadCallback;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.SpanParser;
import com.rennozo.util.TextSpan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance fills one row at a time, and each successful setContentView call overwrites the row
 * state, so the listeners built in the constructor always act on the latest row.
 */
class MessageRowFiller {
	/**
	 * attachImage and zoomImage are looked up in setContentView and set to null by showGifAttach
	 * once a GIF replaces the static attachment; loadAttachImage and updateImage dereference them.
	 */
	private ImageView zoomImage;
	private ImageView attachImage;
	private final View.OnClickListener shareItemClickListener;
	private final View.OnClickListener zoomClickListener;
	/**
	 * A single callback is shared by every image task this row queues: the play preview, the
	 * attachment and the sender portrait.
	 */
	private ImageLoadCallback imageLoadCallback;
	/**
	 * Stays null until buildShareMenuItems builds it; after that the same three items are reused
	 * by every share menu.
	 */
	private ArrayList<TagActionItem> shareActions;

	/**
	 * rowView, messageId and channel are assigned together, and only when both the message and its
	 * channel resolve.
	 */
	View rowView;
	String messageId;
	Channel channel;
	/**
	 * showShareMenu replaces this menu each time it runs, and it is kept so other code can reach
	 * the menu that is currently open.
	 */
	VerticalQuickAction shareMenu;
	final FlingMessagePopup host;

	/**
	 * The three listeners are created once per filler and hold this instance, so a click reads
	 * whatever row state is current at that moment.
	 */
	MessageRowFiller(FlingMessagePopup host) {
		this.host = host;
		shareActions = null;
		imageLoadCallback = new AttachImageLoadCallback(this);
		shareItemClickListener = new QuickActionItemClickListener(this);
		zoomClickListener = new MessageImageClickListener(this);
	}

	/**
	 * Returns true only when both the message and its channel are found; on false nothing is
	 * bound, and rowView, messageId and channel keep the values from the previous call.
	 */
	boolean setContentView(View contentView, String msgId) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "setContentView");
		}
		boolean filled = false;

		// 1. initials channel & UMessage
		UMessage msg = MessageUtil.getMessageById(host.activity, msgId);

		if (msg != null) {
			// get channel
			channel = ChannelManager.getChannelByMessage(host.activity, msg);

			if (channel != null) {
				// normal steps
				rowView = contentView;
				messageId = msgId;

				attachImage = (ImageView) contentView.findViewById(R.id.img_attach);
				zoomImage = (ImageView) contentView.findViewById(R.id.img_zoom);
				zoomImage.setOnClickListener(zoomClickListener);

				// fillRow derives the smaller info size from this same font size, so the page
				// label below matches the time and source labels.
				int textSize = AppStatusUtil.getFontSize(host.activity);
				fillRow(msg, textSize);
				showBodyLinkPreview(msg);

				TextView pageView = (TextView) contentView.findViewById(R.id.txt_page);
				// Integer arithmetic gives 14/15 of the font size, rounded down: 15 gives 14 and
				// 18 gives 16.
				pageView.setTextSize((textSize * 14) / 15);

				String pageNumber = "";
				// indexOf returns -1 when the id is not in the host list, which leaves the label
				// empty; the third of ten messages shows "3/10".
				int index = host.messageIds.indexOf(msgId);

				if (index >= 0) {
					int totalMsgCount = host.messageIds.size();
					pageNumber = Integer.toString(index + 1) + "/"
							+ totalMsgCount;
				}

				pageView.setText(pageNumber);
				filled = true;
			}
		}

		return filled;
	}

	/**
	 * The original's body is placed first, so a URL in the reposted message wins over one in the
	 * repost text, and only the first URL found is used. Nothing loads unless CacheStore already
	 * holds HTML for that URL. Any exception is logged and swallowed, so a bad link never stops
	 * the row from being shown.
	 */
	private void showBodyLinkPreview(UMessage msg) {
		if (msg != null) {
			try {
				String text = msg.body;

				if (msg.orgMsg != null) {
					text = msg.orgMsg.body + " " + text;
				}

				ArrayList<TextSpan> spans = SpanParser.parseUrls(text);

				if (spans != null && spans.size() > 0) {
					TextSpan span = spans.get(0);

					if (span != null) {
						String orgUrl = span.getText();

						if (orgUrl != null) {
							CacheStore store = CacheStore
									.getInstance(host.activity);
							WebviewFile wf = store.getHtml(orgUrl);
							startWebviewLoad(wf, msg);
						}
					}
				}
			} catch (Exception ex) {
				if (Log.E()) {
					Log.e(FlingMessagePopup.TAG, ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * A null cache entry starts no thread.
	 */
	private void startWebviewLoad(WebviewFile wf, UMessage msg) {
		if (wf != null) {
			(new LoadFileThread(this, wf, msg)).start();
		}
	}

	/**
	 * file must not be null, because its orgUrl is read at once. When the URL cannot be played,
	 * the linked page is embedded only if the "checkbox_embed_web" preference is on. Otherwise a
	 * play button is parsed from the HTML. The panel appears only on wifi and only when at least
	 * one quality URL is non-empty: a low URL of "" with a high URL set still shows the panel,
	 * while both empty or null shows nothing.
	 */
	void bindPlayPanel(WebviewFile file, String html, UMessage msg) {
		if (!VideoUrlResolver.canPlay(host.activity, file.orgUrl)) {
			if (CommonUtils.getDefaultBoolean(host.activity, "checkbox_embed_web", false)) {
				showBodyLink(msg);
			}
		}//play panel
		else {
			PlayButton playButton = host.parsePlayButton(file, html);

			// The play panel needs wifi and at least one non-empty quality URL.
			// lowQuality here only decides whether the panel is shown; the listeners receive the
			// whole playButton.
			if (playButton != null && AppStatusUtil.hasWifi) {
				String lowQuality = playButton.lowQuality;

				if (lowQuality == null || lowQuality.equals("")) {
					// fall back to the high-quality url
					lowQuality = playButton.highQuality;
				}

				if (lowQuality != null && !lowQuality.equals("")) {
					LinearLayout panel = (LinearLayout) rowView.findViewById(R.id.panel_play);

					if (panel != null) {
						panel.setVisibility(View.VISIBLE);
					}

					ImageView iv = (ImageView) rowView.findViewById(R.id.img_preview);

					//set play button thumbnail
					if (playButton.imageUrl != null) {
						iv.setTag(playButton.imageUrl);
						host.loader.addImageTask(channel, playButton.imageUrl,
								1, iv, imageLoadCallback);
					}

					//default play button
					iv = (ImageView) rowView.findViewById(R.id.img_play);
					// ImageView.setAlpha(int) takes 0 to 255, so 200 and 190 draw the play icons
					// partly transparent over the preview.
					iv.setAlpha(200);
					iv.setOnClickListener(new PlayLowQualityClickListener(this, playButton));

					//set high-quality play button
					iv = (ImageView) rowView.findViewById(R.id.high_quality);
					iv.setAlpha(190);

					if (playButton.highQuality != null) {
						iv.setOnClickListener(new PlayHighQualityClickListener(this,
								playButton));
					} else {
						//invisible but still take the place
						iv.setVisibility(View.INVISIBLE);
					}

					// Making the panel visible changes the row height, so the enclosing page view
					// has to measure again.
					notifyPageView();
				}
			}
		}
	}


	/**
	 * Picks the URL the same way as showBodyLinkPreview, but loads the cached HTML through
	 * LoadHtmlThread. Unlike showBodyLinkPreview, it has no exception handler.
	 */
	private void showBodyLink(UMessage msg) {
		if (msg != null) {// url panel
			String text = msg.body;

			if (msg.orgMsg != null) {
				text = msg.orgMsg.body + " " + text;
			}

			ArrayList<TextSpan> spans = SpanParser.parseUrls(text);

			if (spans != null && spans.size() > 0) {
				TextSpan span = spans.get(0);

				if (span != null) {
					String orgUrl = span.getText();

					if (orgUrl != null) {
						CacheStore store = CacheStore.getInstance(host.activity);
						WebviewFile wf = store.getHtml(orgUrl);
						loadWebviewFile(wf);
					}
				}
			}
		}
	}

	/**
	 * The base URL prefers orgUrl over url, so relative links resolve against the page the message
	 * linked to. Content-type parameters are cut off: "text/html; charset=gbk" becomes
	 * "text/html". A ';' at index 0 is left in place because the check is n > 0. The data is
	 * always passed as UTF-8, and the new view is not added to any layout here.
	 */
	void showHtmlContent(WebviewFile file, String html) {
		String baseURL = file.url;
		String mimeType = "text/html";

		if (file.orgUrl != null) {
			baseURL = file.orgUrl;
		}

		if (file.contentType != null) {
			mimeType = file.contentType;
			int n = mimeType.indexOf(';');

			if (n > 0) {
				mimeType = mimeType.substring(0, n);
			}
		}

		LocalWebView webview = new LocalWebView(host.activity);
		webview.setWebViewClient(new ExternalLinkWebViewClient(this, file));
		webview.loadDataWithBaseURL(baseURL, html, mimeType, "utf-8", null);
	}

	private void loadWebviewFile(WebviewFile wf) {
		if (wf != null) {
			(new LoadHtmlThread(this, wf)).start();
		}
	}

	// used to find the container
	// returns the container if we can find, or null
	private PageView findPageView() {
		// Only the direct parent is checked; a row nested deeper, or not attached, yields null.
		PageView pageView = null;

		if (rowView != null) {
			ViewParent vp = rowView.getParent();

			if (vp instanceof PageView) {
				pageView = (PageView) vp;
			}
		}

		return pageView;
	}

	/**
	 * Does nothing when the row is not directly inside a PageView.
	 */
	final void notifyPageView() {
		PageView pageView = findPageView();

		if (pageView != null) {
			pageView.requestMeasure();
		}
	}

	/**
	 * wv must be a LocalWebView, because of the cast below. The view is given a fixed height of
	 * 100 pixels, the title and the original-page button are shown, and the pager is asked to
	 * measure again. The web view also gets the page view, which is null if the row is detached,
	 * before it is added to panel_web.
	 */
	void embedWebView(WebView wv, String url) {
		LinearLayout panelWeb = (LinearLayout) rowView.findViewById(R.id.panel_web);
		rowView.findViewById(R.id.panel_web_title)
				.setVisibility(View.VISIBLE);

		//from original page
		Button btn = (Button) rowView.findViewById(R.id.btn_orgurl);
		btn.setOnClickListener(new OpenUrlClickListener(this, url));
		//page title
		TextView titleView = (TextView) rowView.findViewById(R.id.title_web);
		titleView.setText("内嵌网页-" + wv.getTitle());
		wv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 100)
		);

		notifyPageView();
		((LocalWebView) wv).setPageView(findPageView());
		panelWeb.addView(wv);
	}


	/**
	 * Only views at least as wide as the popup are scaled, and the ratio is kept. For example, a
	 * 600x300 view with a popupWidth of 480 and a margin of 20 becomes 460x230. Narrower views
	 * keep their size even when they fall within the margin.
	 */
	private void setGifParams(CustomGifView gifView, int width, int height) {
		int margin = CommonUtils.scaleByDensity(host.dpiX, 10);

		if (width >= host.popupWidth) {
			height = ((host.popupWidth - margin) * height) / width;
			width = host.popupWidth - margin;
		}

		gifView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	}


	/**
	 * Runs only when a drawable exists and the GIF is already cached. It returns true after
	 * replacing the attachment frame's content. The progress bar is added after the GIF view, so
	 * the FrameLayout draws it centred on top. Once the GIF is in place, attachImage and zoomImage
	 * are cleared, and the GIF view itself takes the zoom listener.
	 */
	boolean showGifAttach(String url, Drawable drawable) {
		boolean gifFound = false;

		if (drawable != null && ImageUtils.isGifInCache(host.activity, url)) {//is gif file in cache
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			CustomGifView gifView = new CustomGifView(host.activity);
			ProgressBar progressBar = new ProgressBar(host.activity);

			width = CommonUtils.scaleByDensity(host.dpiX, width);
			height = CommonUtils.scaleByDensity(host.dpiY, height);
			gifView.init(url, progressBar);
			setGifParams(gifView, width, height);

			FrameLayout frameLayout = (FrameLayout) rowView.findViewById(R.id.frame_attach);
			// Clearing the frame first keeps the static image or an earlier GIF from staying under
			// the new one.
			frameLayout.removeAllViews();
			frameLayout.addView(gifView);
			progressBar.setLayoutParams(
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER
					)
			);

			frameLayout.addView(progressBar);
			gifView.setOnClickListener(zoomClickListener);
			attachImage = null;
			zoomImage = null;
			gifFound = true;
		}

		return gifFound;
	}

	private void bindImageAttach(UMessage msg) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "initContent");
		}

		if (msg != null) {
			String middleImageUrl = msg.getAttachMiddleUrl();
			String thumbImageUrl = msg.getAttachThumbUrl();
			// Whether a thumbnail drawable can be loaded now decides which of the branches below
			// runs.
			Drawable drawable = ImageUtils.loadDrawable(host.activity, thumbImageUrl);

			// Without a cached thumbnail a placeholder is shown. On wifi the middle image is
			// fetched. On another network the middle image is fetched if it is cached, and the
			// thumbnail otherwise. Without a network nothing is fetched.
			if (drawable == null) {
				ImageUtils.setImageResourceSafely(attachImage, R.drawable.image);

				if (AppStatusUtil.hasWifi) {
					loadAttachImage(middleImageUrl);
				} else if (AppStatusUtil.hasNetwork) {
					if (ImageUtils.isCachedFile(host.activity, middleImageUrl)) {
						loadAttachImage(middleImageUrl);
					} else {
						loadAttachImage(thumbImageUrl);
					}
				}
			} else if (AppStatusUtil.hasWifi
					|| ImageUtils.isCachedFile(host.activity, middleImageUrl)) {//locally show thumb image first
				// A cached thumbnail is shown at once. The middle image replaces it later if wifi
				// is on or the middle image is already cached.
				updateImage(attachImage, drawable);
				attachImage.setVisibility(View.VISIBLE);
				loadAttachImage(middleImageUrl);
			} else {
				updateImage(attachImage, drawable);
				attachImage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Despite the parameter name, this also receives the thumbnail URL from bindImageAttach. The
	 * view is tagged with the URL and with the attachProgress flag before the task is queued.
	 */
	private void loadAttachImage(String middleImageUrl) {
		attachImage.setTag(middleImageUrl);
		attachImage.setTag(R.id.attachProgress, true);
		host.loader.addImageTask(channel, middleImageUrl, 2, attachImage,
				imageLoadCallback);
	}

	/**
	 * A null nickname shows as an empty string, and the nickname is drawn in fake bold through the
	 * paint. The verified mark is shown only when a profile exists and is verified. The default
	 * head icon stays up until a cached or fetched portrait replaces it.
	 */
	private void bindSenderInfo(Channel platform, UMessage msg, int fontSize) {
		String nickName = (msg.nickName != null) ? msg.nickName : "";
		TextView nicknameView = (TextView) rowView.findViewById(R.id.txt_nickname);
		nicknameView.setTextSize(fontSize);

		TextPaint tp = nicknameView.getPaint();

		if (tp != null) {
			tp.setFakeBoldText(true);
		}

		nicknameView.setText(nickName);

		ImageView portraitView = (ImageView) rowView.findViewById(R.id.img_portrait);
		ImageView vView = (ImageView) rowView.findViewById(R.id.img_v);
		Profile p = msg.senderInfo;

		if (p == null) {
			// set normal [v] and [person] image
			vView.setVisibility(View.INVISIBLE);
			ImageUtils.setImageResourceSafely(portraitView, R.drawable.head_icon);
		} else {
			String profileImageUrl = p.profile_image_url;

			if (p.verified) {
				vView.setVisibility(View.VISIBLE);
			} else {
				vView.setVisibility(View.INVISIBLE);
			}

			if (profileImageUrl == null) {
				// set normal [person] image
				ImageUtils.setImageResourceSafely(portraitView, R.drawable.head_icon);
			} else {
				Drawable drawable = ImageUtils.loadDrawable(host.activity, profileImageUrl);

				if (drawable != null) {
					portraitView.setImageDrawable(drawable);
				} else {
					// set normal [person] image
					ImageUtils.setImageResourceSafely(portraitView, R.drawable.head_icon);

					// The real portrait is fetched only with a network and only with a channel;
					// until then the default head icon stays.
					if (platform != null && AppStatusUtil.hasNetwork) {
						portraitView.setTag(profileImageUrl);
						host.loader.addImageTask(platform, profileImageUrl, 2,
								portraitView, imageLoadCallback);
					}
				}
			}
		}
	}

	/**
	 * The steps are: reset the scroll, choose between the attachment layout and the sender-panel
	 * layout, bind the body, the compact-mode comment, the time and source, and schedule a read
	 * report. It then refreshes stale counts, binds the count buttons, and finally fills or
	 * rearranges the original-message block.
	 */
	private void fillRow(UMessage msg, int fontSize) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "fillRowView");
		}

		if (msg != null) {
			int infoFontSize = (fontSize * 14) / 15;
			ScrollView scroll = (ScrollView) rowView.findViewById(R.id.scroll);
			// Scrolling to the top makes every filled message start at its first line.
			scroll.fullScroll(ScrollView.FOCUS_UP);
			View attachPanel = rowView.findViewById(R.id.panel_attach);

			View skipTopPanelView = rowView.findViewById(R.id.panel_top);
			String strContent = "";

			if (msg.hasImgAttach()) {
				attachPanel.setVisibility(View.VISIBLE);
				skipTopPanelView.setVisibility(View.GONE);
				bindImageAttach(msg);

				// set msg body
				if (msg.body != null) {
					// With an image attachment the sender panel is hidden, so the nickname is
					// moved into the body text as "@nick:body".
					strContent = "@" + msg.nickName + ":" + msg.body;
				}
			} else {
				attachPanel.setVisibility(View.GONE);
				skipTopPanelView.setVisibility(View.VISIBLE);
				bindSenderInfo(channel, msg, infoFontSize);

				// set msg body
				if (msg.body != null) {
					strContent = msg.body;
				}

				String senderId = null;

				if (msg.senderInfo != null) {
					senderId = msg.senderInfo.user_id;
				}

				// When senderInfo is missing, the listener receives a null sender id.
				skipTopPanelView.setOnClickListener(
						new SenderClickListener(this, senderId)
				);
			}

			TextView txtContent = (TextView) rowView.findViewById(R.id.txt_content);
			txtContent.setTextSize(fontSize);

			// Without senderInfo the content view is not rebound and keeps whatever text it had.
			if (msg.senderInfo != null) {
				String account = msg.senderInfo.user_id;
				MessageUtil.bindLinkedText(host.activity, channel,
						strContent, account,
						txtContent, host.loader,
						msg.senderInfo
				);
			} else {
				Log.w(FlingMessagePopup.TAG, "null msg.senderInfo! id=" + msg._id);
			}

			TextView commentView = (TextView) rowView.findViewById(R.id.txt_comment);
			commentView.setTextSize(infoFontSize);

			if (host.useCompactMode) {
				commentView.setVisibility(View.VISIBLE);
				// "repComment" holds a Comment as JSON, which is shown as "@screen_name:text". A
				// parse failure or a missing value hides the comment line.
				String valueJson = msg.getAppField("repComment");

				if (valueJson != null) {
					try {
						Comment c = CommonUtils.fromJson(
								valueJson, Comment.class
						);
						// set msg body with comment
						String bodyText = "@" + c.user.screen_name + ":" + c.text;
						String id = String.valueOf(c.user.id);
						MessageUtil.bindLinkedText(host.activity, channel,
								bodyText, id, commentView,
								host.loader, null
						);
					} catch (IOException ex) {
						if (Log.E()) {
							Log.e(FlingMessagePopup.TAG, ex.getMessage(), ex);
						}

						commentView.setVisibility(View.GONE);
					}
				} else {
					commentView.setVisibility(View.GONE);
				}
			} else {
				commentView.setVisibility(View.GONE);
			}

			String timeShow = MessageUtil.formatTime(msg.messageTime);
			TextView timeView = (TextView) rowView.findViewById(R.id.txt_time);
			timeView.setTextSize(infoFontSize);
			timeView.setText(timeShow);

			if (msg.appFields != null) {
				TextView txtSource = (TextView) rowView.findViewById(R.id.txt_source);
				txtSource.setTextSize(infoFontSize);

				// Html.fromHtml strips the markup from the source field, and string concatenation
				// keeps only its plain text. A missing "source" key falls back to "Android".
				String strSource = "来自"
						+ Html.fromHtml(CommonUtils.getJsonString(msg.appFields, "source", "Android"));
				txtSource.setText(strSource);
			}

			String id = msg._id;

			if (id != null) {
				// Only unread messages, and only when popupFrom is 1, schedule ReadReportRunnable,
				// which runs one second later on the row's view.
				if (!MessageUtil.isRead(msg)) {
					if (host.popupFrom == 1) {
						Runnable runable = new ReadReportRunnable(host, rowView, id);
						rowView.postDelayed(runable, 1000);
					}
				}
			}

			// refresh counts when they are older than 15 minutes
			if (!host.playing && (System.currentTimeMillis() - msg.modified > 900000L)) {
				requestCounts(msg);
			}

			// In compact mode the count buttons and everything below describe the original message
			// rather than the repost.
			if (host.useCompactMode) {
				msg = msg.orgMsg;
			}

			Button btn = (Button) rowView.findViewById(R.id.btn_repost_count);
			String submitText = "";

			// The repost text is built only for a message that itself has an original. For channel
			// type 101 it starts with "//@nick", so nick "a" and body "b" give "//@a b"; other
			// types give " b".
			if (msg.orgMsg != null) {
				if (channel != null && channel.typeId == 101) {
					submitText = "//@" + msg.nickName;
				}

				submitText += (" " + msg.body);
			}

			btn.setText(Integer.toString(msg.countForward));
			btn.setOnClickListener(new RepostCountClickListener(this, submitText));

			btn = (Button) rowView.findViewById(R.id.btn_comment_count);
			String dataStr = msg.innerId;
			btn.setText(Integer.toString(msg.countComment));
			btn.setOnClickListener(new CommentsClickListener(this, dataStr));

			// change the message panel
			LinearLayout panelContent = (LinearLayout) rowView.findViewById(R.id.panel_content);
			LinearLayout panelMessage = (LinearLayout) rowView.findViewById(R.id.panel_message);

			LinearLayout panelRetContent = (LinearLayout) rowView.findViewById(R.id.retContent);
			LinearLayout panelContent1 = (LinearLayout) rowView.findViewById(R.id.ll_content1);
			LinearLayout panelCount = (LinearLayout) rowView.findViewById(R.id.panel_count);
			RelativeLayout rl_original = (RelativeLayout) rowView.findViewById(R.id.rl_original);

			UMessage orgMsg = msg.orgMsg;

			// In compact mode the displayed message is already the original, so it becomes the
			// subject of the original block.
			if (host.useCompactMode) {
				orgMsg = msg;
			}

			if (orgMsg == null) {
				panelContent1.setVisibility(View.GONE);
				rl_original.setVisibility(View.GONE);
			} else {
				TextView txtRepContent = (TextView) rowView.findViewById(R.id.txt_repContent);
				txtRepContent.setTextSize(fontSize);

				if (host.useCompactMode) {
					// When the displayed message has its own original, the displayed message's
					// text moves to txtRepContent inside retContent. The content and count panels
					// are moved there too, and orgMsg steps one level down for the block below.
					if (orgMsg.orgMsg != null) {
						// A view can have only one parent, and addView throws if the child is
						// still attached, so each panel is removed before it is re-added.
						panelMessage.removeView(panelContent1);
						panelContent.removeView(panelCount);

						panelRetContent.addView(panelContent1);
						panelRetContent.addView(panelCount);

						//modify margin and panel_count
						LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT
						);

						// The count panel is given new full-width params with zero margins so it
						// lines up inside retContent.
						mlp.setMargins(0, 0, 0, 0);
						panelCount.setLayoutParams(mlp);
						panelRetContent.setVisibility(View.VISIBLE);
						txtRepContent.setVisibility(View.VISIBLE);

						String textStr = "@" + orgMsg.nickName + ":" + orgMsg.body;
						if (orgMsg.senderInfo != null) {
							String userId = orgMsg.senderInfo.user_id;
							MessageUtil.bindLinkedText(host.activity, channel,
									textStr, userId, txtRepContent,
									host.loader, orgMsg.senderInfo
							);
						}

						orgMsg = orgMsg.orgMsg;
					} else {
						panelRetContent.setVisibility(View.GONE);
						panelCount.setVisibility(View.GONE);
					}
				} else {
					panelRetContent.setVisibility(View.GONE);
				}

				TextView txtContent1 = (TextView) rowView.findViewById(R.id.txt_content1);
				txtContent1.setTextSize(fontSize);

				String textStr = "@" + orgMsg.nickName + ":" + orgMsg.body;

				if (orgMsg.senderInfo != null) {
					String userId = orgMsg.senderInfo.user_id;
					MessageUtil.bindLinkedText(host.activity, channel,
							textStr, userId, txtContent1, host.loader,
							orgMsg.senderInfo
					);
				} else {
					Log.w(FlingMessagePopup.TAG, "null msg.orgMsg.senderInfo! id="
							+ orgMsg._id);
				}

				if (Log.D()) {
					Log.d(FlingMessagePopup.TAG, "fillRowView body = " + textStr);
				}

				if (Log.D()) {
					Log.d(FlingMessagePopup.TAG, "fillRowView textView.getVisibility() = "
							+ txtContent1.getVisibility());
				}

				String timeStr = MessageUtil.formatTime(orgMsg.messageTime);
				TextView txtTime = (TextView) rowView.findViewById(R.id.txt_time1);
				txtTime.setTextSize(infoFontSize);
				txtTime.setText(timeStr);

				if (orgMsg.appFields != null) {
					TextView txtSource = (TextView) rowView.findViewById(R.id.txt_source1);
					txtSource.setTextSize(infoFontSize);

					String strSource = "来自"
							+ Html.fromHtml(CommonUtils.getJsonString(
							orgMsg.appFields, "source", "Android")
					);
					txtSource.setText(strSource);
				}

				// id now holds the original's _id for the repost button, while the comment button
				// below receives the original's innerId.
				id = orgMsg._id;
				rl_original.setVisibility(View.VISIBLE);
				btn = (Button) rowView.findViewById(R.id.btn_original_repost);
				btn.setText(Integer.toString(orgMsg.countForward));

				btn.setOnClickListener(new OriginalRepostClickListener(
								this, id
						)
				);

				btn = (Button) rowView.findViewById(R.id.btn_original_comment);
				dataStr = orgMsg.innerId;
				btn.setText(Integer.toString(orgMsg.countComment));
				btn.setOnClickListener(new ValueClickListener(
								this, dataStr
						)
				);
			}
		}
	}

	/**
	 * Only runs while AppStatusUtil.hasNetwork is set. In compact mode the displayed message
	 * is the original, so its id and its own original's id are requested. For example, innerId 100
	 * with an original 200 gives "100,200", and applyCounts relies on that order.
	 */
	private void requestCounts(UMessage msg) {
		if (AppStatusUtil.hasNetwork) {
			//refresh data
			if (host.useCompactMode) {
				msg = msg.orgMsg;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(msg.innerId);

			if (msg.orgMsg != null) {
				sb.append(",").append(msg.orgMsg.innerId);
			}

			String ids = sb.toString();
			loadRemoteCounts(ids);
		}
	}

	/**
	 * Each call starts a new LoadCountsTask with the comma-separated ids; overlapping requests are
	 * not merged.
	 */
	private void loadRemoteCounts(String ids) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "load remote counts");
		}

		(new LoadCountsTask(this, ids)).execute();
	}

	// 把新的计数显示出来
	void updateCountButtons(UMessage msg) {
		// New counts are applied only while the row is still attached two levels deep; otherwise
		// they are dropped. fillRow fills these buttons from the same message that applyCounts
		// returns, which is the original in compact mode.
		if (msg != null && rowView.getParent() != null
				&& rowView.getParent().getParent() != null) {

			Button btn = (Button) rowView.findViewById(R.id.btn_repost_count);
			btn.setText(Integer.toString(msg.countForward));

			btn = (Button) rowView.findViewById(R.id.btn_comment_count);
			btn.setText(Integer.toString(msg.countComment));

			if (msg.orgMsg != null) {
				btn = (Button) rowView.findViewById(R.id.btn_original_repost);
				btn.setText(Integer.toString(msg.orgMsg.countForward));

				btn = (Button) rowView.findViewById(R.id.btn_original_comment);
				btn.setText(Integer.toString(msg.orgMsg.countComment));
			}
		}
	}

	// 把这次获取的新数值应用到msg对象本身
	UMessage applyCounts(ArrayList<Count> counts, String ids) {
		UMessage msg = null;

		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "setCounts counts = " + counts + ", ids = "
					+ ids);
		}

		if (counts != null) {
			msg = MessageUtil.getMessageById(host.activity, messageId);

			if (msg == null) {
				return null;
			} else {
				// The stamp goes on the top-level message even when compact mode then moves on to
				// its original.
				msg.modified = System.currentTimeMillis(); // update modified
			}

			if (host.useCompactMode) {
				msg = msg.orgMsg;
			}

			String[] idArray;
			int msgCountComment = 0;
			int msgCountForword = 0;
			int msgCountComment1 = 0;
			int msgCountForword1 = 0;

			if (counts.size() == 1) {
				idArray = ids.split(",");
				Count count = counts.get(0);

				if (idArray[0].equals(String.valueOf(count.id))) {
					msgCountComment = (int) count.comments;
					msgCountForword = (int) count.reposts;
				} else {
					msgCountComment1 = (int) count.comments;
					msgCountForword1 = (int) count.reposts;
				}
			} else if (counts.size() == 2) {
				idArray = ids.split(",");

				Count count = counts.get(0);

				if (idArray[0].equals(String.valueOf(count.id))) {
					msgCountComment = (int) count.comments;
					msgCountForword = (int) count.reposts;
					count = counts.get(1);
					msgCountComment1 = (int) count.comments;
					msgCountForword1 = (int) count.reposts;
				} else {
					msgCountComment1 = (int) count.comments;
					msgCountForword1 = (int) count.reposts;
					count = counts.get(1);
					msgCountComment = (int) count.comments;
					msgCountForword = (int) count.reposts;
				}
			} else {
				return null;
			}

			if (Log.D()) {
				Log.d(FlingMessagePopup.TAG, "setCounts msgCountComment = "
						+ msgCountComment + ", msgCountForword = "
						+ msgCountForword + ", msg.innerId = " + msg.innerId);
			}

			if (msgCountComment > 0) {
				msg.countComment = msgCountComment;
			}

			if (msgCountForword > 0) {
				msg.countForward = msgCountForword;
			}

			if (msg.orgMsg != null) {
				if (Log.D()) {
					Log.d(FlingMessagePopup.TAG, "setCounts msgCountComment1 = "
							+ msgCountComment1 + ", msgCountForword1 = "
							+ msgCountForword1 + ", msg.orgMsg.innerId = "
							+ msg.orgMsg.innerId);
				}

				if (msgCountComment1 > 0) {
					msg.orgMsg.countComment = msgCountComment1;
				}

				if (msgCountForword1 > 0) {
					msg.orgMsg.countForward = msgCountForword1;
				}
			}

			// The save uses the row's messageId and folder type, whichever message the counts were
			// written to.
			MessageUtil.saveMessageCounts(host.activity, host.folderType, messageId);
		}

		return msg;
	}

	/**
	 * channel must be set, so this runs only after a successful setContentView.
	 */
	void launchUserDetail(String id) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "launchUserDetail");
		}

		Intent intent = new Intent(host.activity, UserDetail.class);
		intent.putExtra("ExtraChannelId", channel._id);
		intent.putExtra("ExtraUserId", id);
		host.activity.startActivity(intent);
	}

	/**
	 * Counts for the row's message are refreshed before the activity opens, whatever msgId is
	 * passed in, and the refresh runs alongside the new activity.
	 */
	void openCommentsActivity(String msgId) {
		UMessage msg = MessageUtil.getMessageById(host.activity, messageId);

		if (msg != null) {
			requestCounts(msg);
		}

		Intent intent = new Intent(host.activity, CommentsToMessage.class);
		intent.putExtra("extra_msg_id", msgId);
		intent.putExtra("ExtraChannelId", channel._id);
		host.activity.startActivity(intent);
	}

	/**
	 * Nothing opens when the message has no original-size image URL.
	 */
	void openImageViewer(UMessage msg) {
		String thumb_url = msg.getAttachThumbUrl();
		String middle_url = msg.getAttachMiddleUrl();
		String original_url = msg.getAttachOriginUrl();

		if (original_url != null) {
			Intent i = new Intent(host.activity, ShowImage.class);
			i.putExtra("extra_url_origin", original_url);
			i.putExtra("extra_url_middle", middle_url);
			i.putExtra("extra_url_thumb", thumb_url);
			i.putExtra("extra_channel_id", channel._id);
			host.activity.startActivity(i);
		}
	}

	/**
	 * The label and top icon show what a tap would do: "unfavorite" for a message that is already
	 * a favorite.
	 */
	final void updateFavoriteButton(UMessage msg) {
		Resources res = host.activity.getResources();

		if (MessageUtil.isFavorite(msg)) {
			host.favoriteButton.setText(R.string.btn_unfavorite);
			host.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
					null, res.getDrawable(R.drawable.msg_unfav),
					null, null
			);
		} else {
			host.favoriteButton.setText(R.string.btn_favorite);
			host.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
					null, res.getDrawable(R.drawable.msg_fav),
					null, null
			);
		}
	}

	/**
	 * The button is hidden when no channel is bound, when popupFrom is 3, or when the sender is
	 * not one of the message's own channel accounts.
	 */
	final void updateDeleteButton(UMessage msg) {
		if (channel == null) {
			host.deleteButton.setVisibility(View.GONE);
		} else {
			if (host.popupFrom != 3
					&& isSentByChannelUser(host.activity, msg)) {
				host.deleteButton.setVisibility(View.VISIBLE);
			} else {// only the sender's own messages can be deleted
				host.deleteButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Walks the message's channel ids and returns true at the first channel whose profile user id
	 * equals the sender id. A missing senderInfo leaves senderId null, which no equals call
	 * matches.
	 */
	private boolean isSentByChannelUser(Context context, UMessage msg) {
		if (msg == null) {
			return false;
		}

		if (msg.inChannelIds != null && msg.inChannelIds.size() > 0) {
			int cnt = msg.inChannelIds.size();
			String senderId = null;

			for (int i = 0; i < cnt; i++) {
				Channel ch = ChannelManager.getChannelById(context, msg.inChannelIds.get(i));

				if (msg.senderInfo != null) {
					senderId = msg.senderInfo.user_id;
				}

				if (ch.profile.user_id.equals(senderId)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The dialog only asks; the deletion itself is left to DeleteMessageCallback.
	 */
	void confirmDeleteMessage(String msgId) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "deleteMessage");
		}

		CommonUtils.createCustomDialog(
				host.activity, R.string.title_dialog,
				R.string.dialog_hint_delete_message,
				new DeleteMessageCallback(this, msgId)
		).show();
	}

	void openCommentMessage(String msgId) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "launchCommentMessage innerId=" + msgId);
		}

		Intent intent = new Intent(host.activity, CommentMessage.class);
		intent.putExtra("extra_folder_type", host.folderType);
		intent.putExtra("extra_msg_id", msgId);
		intent.putExtra("ExtraChannelId", channel._id);

		host.activity.startActivity(intent);
	}


	/**
	 * pendingItems is cleared first, so an earlier selection does not carry over. Channels whose
	 * account name occurs in the saved FAVORITE_SELECTED_CHANNELS string, found by a substring
	 * test, are preselected. The picker appears only when the preference is on and more than one
	 * channel exists. If nothing was preselected, the message's own channel is used, and a message
	 * that cannot be found ends the call. In every other case the toggle runs at once for all
	 * channels.
	 */
	final void toggleFavorite() {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "toggleFavorite");
		}

		ArrayList<Channel> channels = ChannelManager.getChannels(host.activity);
		ArrayList<Object> items = new ArrayList<Object>();
		items.addAll(channels);

		//add selected channels
		host.pendingItems.clear();
		String accountNames = CommonUtils.getConfigString(host.messagesActivity,
				"FAVORITE_SELECTED_CHANNELS", null);

		if (accountNames != null) {
			for (Channel ch : channels) {
				if (accountNames.contains(
						ch.getChannelAccountName())) {
					host.pendingItems.add(ch);
				}
			}
		}

		if (CommonUtils.getDefaultBoolean(host.activity,
				"checkbox_preference_favorite", false)
				&& channels.size() > 1) {
			if (host.pendingItems.size() == 0) {
				UMessage msg = MessageUtil.getMessage(host.activity,
						host.folderType, messageId);

				if (msg == null) {
					return;
				}

				Channel ch = ChannelManager.getChannelByMessage(
						host.activity, msg
				);
				host.pendingItems.add(ch);
			}

			NormalCustomDialogSelect dialog = new NormalCustomDialogSelect(
					host.activity,
					R.string.title_dialog_channel,
					new FavoriteChannelsCallback(this),
					items,
					host.pendingItems
			);

			dialog.show();
		} else {
			performFavoriteToggle(items);
		}
	}

	/**
	 * The progress text follows the current state: "unsetting" when the message is a favorite,
	 * "setting" otherwise. The dialog is built around the task and shown before the task starts,
	 * and nothing happens when the message is not found.
	 */
	void performFavoriteToggle(ArrayList<Object> items) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "toggleFavorite");
		}

		// 1. get statusId
		UMessage msg = MessageUtil.getMessage(host.activity, host.folderType,
				messageId);

		if (msg != null) {
			// 2. start to update
			int id = MessageUtil.isFavorite(msg)
					? R.string.str_unsetting_favorite
					: R.string.str_setting_favorite;
			BackgroundTask<Void, Integer, Boolean> task = new ApplyChannelSelectionTask(
					this, items
			);

			host.progressDialog = ProgressDlg.createSpinnerDlg(
					host.activity, id, task
			);
			host.progressDialog.show();
			task.execute();
		}
	}

	/**
	 * The ids 11, 12 and 13 are the command codes that runShareCommand switches on, and all three
	 * items share one click listener.
	 */
	private ArrayList<TagActionItem> buildShareMenuItems() {
		if (shareActions == null) {
			Resources res = host.activity.getResources();
			shareActions = new ArrayList<TagActionItem>(3);
			TagActionItem item = new TagActionItem(
					11
			);

			item.setTitle(res.getString(R.string.btn_share_sms));
			item.setOnClickListener(shareItemClickListener);
			shareActions.add(item);

			item = new TagActionItem(
					12
			);

			item.setTitle(res.getString(R.string.btn_share_email));
			item.setOnClickListener(shareItemClickListener);
			shareActions.add(item);

			item = new TagActionItem(
					13
			);

			item.setTitle(res.getString(R.string.btn_share_copy));
			item.setOnClickListener(shareItemClickListener);
			shareActions.add(item);
		}

		return shareActions;
	}

	/**
	 * A new menu is anchored to host.anchorView each time, but the cached items are reused.
	 */
	void showShareMenu(View v) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "showFloatMenuShare");
		}

		ArrayList<TagActionItem> actions = buildShareMenuItems();

		if (actions != null) {
			shareMenu = new VerticalQuickAction(host.anchorView, null);
			int count = actions.size();

			for (int i = 0; i < count; i++) {
				TagActionItem action = actions.get(i);
				shareMenu.addActionItems(action);
			}

			shareMenu.setOnDismissListener(new PopupDismissListener(this));
			shareMenu.show();
		}
	}

	/**
	 * Codes other than 11, 12 and 13 are ignored.
	 */
	void runShareCommand(int cmd) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "doFloatCmd cmd=" + cmd);
		}

		switch (cmd) {
			case 11:
				shareBySms();
				break;
			case 12:
				shareByEmail();
				break;
			case 13:
				copyToClipboard();
				break;
		}
	}

	private void copyToClipboard() {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "copyToClipboard");
		}

		String data = MessageUtil.buildMessageText(
				MessageUtil.getMessage(host.activity, host.folderType, messageId)
		);

		// The toast appears only when text was built and the clipboard copy reported success.
		if (data != null && ClipboardUtil.copyText(host.activity, data)) {
			Toast.makeText(host.activity, R.string.str_clipboard,
					Toast.LENGTH_SHORT
			).show();
		}
	}

	private void shareBySms() {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "startShareSms");
		}

		String data = MessageUtil.buildMessageText(
				MessageUtil.getMessage(host.activity, host.folderType, messageId)
		);

		if (data != null) {
			// An ACTION_VIEW intent with the SMS/MMS directory type and a "sms_body" extra opens a
			// messaging app with the text prefilled.
			final Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.putExtra("sms_body", data);
			intent.setType("vnd.android-dir/mms-sms");
			host.activity.startActivity(intent);
		}
	}

	private void shareByEmail() {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "startShareEmail");
		}

		UMessage msg = MessageUtil.getMessage(host.activity, host.folderType,
				messageId);
		String data = MessageUtil.buildShareText(msg);

		if (data != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// A single empty address leaves the recipient blank for the user to fill in.
			String[] tos = {""};

			intent.putExtra(Intent.EXTRA_EMAIL, tos);
			intent.putExtra(Intent.EXTRA_TEXT, data);
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享微博");
			intent.setType("message/rfc822");

			String url = msg.getAttachThumbUrl();

			// The cached thumbnail is attached only when the cache maps its URL to a file name and
			// that file exists under the image directory; the type then changes to image/jpeg.
			if (url != null) {
				CacheStore store = CacheStore.getInstance(host.activity);
				String imgName = store.getImage(url);

				if (imgName != null) {
					String fullName = CommonUtils.getImageDir() + imgName;

					if (Log.D()) {
						Log.d(FlingMessagePopup.TAG, "startShareEmail fullFileName = "
								+ fullName);
					}

					File fl = new File(fullName);

					if (fl.exists()) {
						if (Log.D()) {
							Log.d(FlingMessagePopup.TAG, "startShareEmail exists fullFileName = "
									+ fullName);
						}

						Uri uri = Uri.fromFile(fl);
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.setType("image/jpeg");
					}
				}
			}

			// send mail
			intent = Intent.createChooser(intent, "请选择发送邮件程序");
			host.activity.startActivity(intent);
		}
	}

	/**
	 * Without a drawable, the size falls back to 80x80 scaled for density. Images at least as wide
	 * as the popup shrink to popupWidth minus the margin, with the ratio kept. For example, scaled
	 * 450x300 in a 400-wide popup with a margin of 15 becomes 385x256. zoomImage must still be
	 * set, since it is made visible here.
	 */
	void updateImage(ImageView imageView, Drawable img) {
		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "updateImage");
		}

		int width = CommonUtils.scaleByDensity(host.dpiX, 80);
		int height = CommonUtils.scaleByDensity(host.dpiY, 80);
		int margin = CommonUtils.scaleByDensity(
				host.dpiX, 10); // left and right margin

		if (img != null) {
			width = CommonUtils.scaleByDensity(host.dpiX, img.getIntrinsicWidth());
			height = CommonUtils.scaleByDensity(host.dpiY, img.getIntrinsicHeight());
		}

		if (width >= host.popupWidth) {
			height = (height * (host.popupWidth - margin)) / width;
			width = host.popupWidth - margin;
		}

		if (Log.D()) {
			Log.d(FlingMessagePopup.TAG, "width = " + width + ", height = " + height);
		}

		imageView.setImageDrawable(img);
		imageView.setLayoutParams(
				new FrameLayout.LayoutParams(
						width, height, Gravity.CENTER)
		);
		zoomImage.setVisibility(View.VISIBLE);
	}
}
