/*
 * Robolectric tests that drive the Messages activity end to end against the stub API server that
 * TestSupport runs. Each test seeds the server through TestSupport with statuses, comments,
 * favourites or private messages from alice or bob, opens the activity on an intent, and waits
 * until the shown folder's list settles. It then clicks tabs, rows, buttons and popups and checks
 * the views, the next activity started, or what the server now returns. await underlies the
 * waiting: it advances the main looper a 16 ms frame at a time until a condition holds, and
 * waitForList, tapRow and the popup checks build on it. setUp must run before every test, since it
 * resets the server, signs alice in and makes her follow bob.
 */
package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.app.Help;
import com.rennozo.app.NewMessage;
import com.rennozo.app.Search;
import com.rennozo.app.Special;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.TaskItem;
import com.rennozo.data.Zone;
import com.rennozo.provider.MemberCache;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.DataHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main timeline: Messages with its folder tabs and message lists, run against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * The account signed in during setUp; its accessToken authorizes every call made as alice, and
	 * tests that open an all-accounts list see statuses through it.
	 */
	Channel alice;
	/**
	 * Only a raw token for bob, with no Channel, so bob acts on the server but is not one of the
	 * app's accounts here.
	 */
	String bob;

	@Before
	public void setUp() {
		// Both resets come before the sign-in below, so alice's Channel is created against an
		// emptied server and fresh app state.
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		// the network is up (TaskService's connectivity check sets this in the running app)
		AppStatusUtil.hasNetwork = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		bob = TestSupport.token("bob", "bob123");
		// Alice follows bob, which the tests rely on when they expect bob's statuses in alice's
		// Inbox.
		TestSupport.post(alice.accessToken, "friendships/create.json", "user_id", TestSupport.BOB_UID);
	}

	/** The task queue and the network flag outlive a test: leave them as found. */
	@After
	public void tearDown() {
		// Every queued task is removed one by one, so queued deletes from one test cannot be
		// replayed into the next.
		TaskQueueManager queue = TaskQueueManager.getInstance(RuntimeEnvironment.getApplication());
		for (String id : queue.getTaskIds()) {
			queue.removeTask(id);
		}
		AppStatusUtil.hasNetwork = false;
	}

	/**
	 * Like TestSupport.waitFor, but lets the clock run a frame at a time, so that the screen lays
	 * out and draws what changed.
	 */
	static void await(BooleanSupplier condition) {
		// The deadline is in wall-clock time, not looper time, so a condition that never holds
		// fails after about ten real seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			// One frame of looper time per pass, followed by a short real sleep, lets both posted
			// UI work and background fetch threads make progress between checks.
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// A final frame after the condition holds lets the change be laid out and drawn before the
		// caller reads views; await(() -> true) relies on this to run exactly one frame.
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
	}

	/**
	 * The default intent every test opens: the display name "All accounts" and an empty target id,
	 * with the notice type passed as the activity reads it.
	 */
	static Intent allChannels() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Messages.class);
		intent.putExtra("extra_notice_type", 401);
		intent.putExtra("extra_name", "All accounts");
		intent.putExtra("extra_target_id", "");
		return intent;
	}

	/**
	 * setup() runs the activity through create, start and resume; the wait then needs at least
	 * count messages, and with a count of 0 it still needs rows laid out.
	 */
	static Messages open(Intent intent, int count) {
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		waitForList(messages, count);
		return messages;
	}

	/** Waits until the shown folder's list holds at least count messages and no fetch runs. */
	static void waitForList(Messages messages, int count) {
		await(() -> {
			MessageListFragment list = messages.getCurrentFragment();
			// The current fragment and its view can be null until the tab's fragment is attached,
			// and msgIds counts only loaded messages, not the head or foot rows.
			if (list == null || list.getView() == null || list.msgIds.size() < count) {
				return false;
			}
			ListView lv = list.getListView();
			// A visible progress_extra in any laid-out row means a fetch from that row is still
			// running, so the list is not yet settled.
			for (int i = 0; i < lv.getChildCount(); i++) {
				View progress = lv.getChildAt(i).findViewById(R.id.progress_extra);
				if (progress != null && progress.getVisibility() == View.VISIBLE) {
					return false;
				}
			}
			// At least one child must be laid out, so even a count of 0 waits until the head and
			// foot rows exist.
			return lv.getChildCount() > 0;
		});
	}

	/** The texts shown in the rows of the folder's list. */
	static ArrayList<String> rowTexts(Messages messages) {
		ListView lv = messages.getCurrentFragment().getListView();
		ArrayList<String> texts = new ArrayList<String>();
		// Positions 0 and the last are skipped: they are the head row tapped to refresh and the
		// foot row tapped to load older ones. With 4 messages the adapter holds 6 rows and i runs
		// from 1 to 4. A null convertView makes the adapter build fresh rows, so rows scrolled off
		// screen are read too.
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			texts.add(((TextView) row.findViewById(R.id.txt_content)).getText().toString());
		}
		return texts;
	}

	/** The stand-in stamps statuses to the second: one second apart keeps their order. */
	static void nextSecond() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static void clickTab(Messages messages, String name) {
		// Tabs are matched by their exact label; a label that is not found fails the test rather
		// than silently clicking nothing.
		for (Tab tab : messages.tabs) {
			if (tab.getText().toString().equals(name)) {
				tab.performClick();
				return;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** Touches the middle of a list row, as a finger does, and clicks it. */
	static View tapRow(Messages messages, int row) {
		ListView lv = messages.getCurrentFragment().getListView();
		// row is an adapter position, turned into a child index by subtracting the first visible
		// position, so the row must be on screen; callers scroll with setSelection first when it
		// might not be.
		View v = lv.getChildAt(row - lv.getFirstVisiblePosition());
		long now = SystemClock.uptimeMillis();
		// Only the down event is sent, never an up, before performItemClick hands the listener the
		// position and its id.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2,
				v.getHeight() / 2, 0));
		lv.performItemClick(v, row, lv.getItemIdAtPosition(row));
		// One frame lets the click's effects be drawn; the returned row view lets callers reach
		// the command panel it opened.
		await(() -> true);
		return v;
	}

	/** The content of the window shown last (a popup). */
	static View topWindow() {
		// The window added last is taken as the popup, so this holds only while the popup is the
		// newest window.
		ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	/** Lets half a second of frames be drawn, as the screen does while a page slides over. */
	static void drawFrames(View root) {
		// The bitmap takes the root's size, so the root must already be laid out with a non-zero
		// width and height. Thirty frames of 16 ms add up to 480 ms.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	/**
	 * Depth-first search in child order that returns the first view whose whole text equals text
	 * exactly, or null when none does.
	 */
	static TextView findText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static String nextActivity(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through the
		// started activities in order and yield null once all are taken.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void opensOnTheInboxWithTheStandInStatusesAndSwitchesFolders() {
		// Each nextSecond gives the following status a later timestamp, so the expected Inbox
		// order is fixed: my own post, worth keeping, @Alice see you, hello from bob.
		TestSupport.post(bob, "statuses/update.json", "status", "hello from bob");
		nextSecond();
		TestSupport.post(bob, "statuses/update.json", "status", "@Alice see you");
		nextSecond();
		JsonNode fav = TestSupport.post(bob, "statuses/update.json", "status", "worth keeping");
		nextSecond();
		JsonNode mine = TestSupport.post(alice.accessToken, "statuses/update.json", "status", "my own post");
		// Bob comments on alice's post and alice favourites bob's third status, which seeds the
		// Comments and Favourites folders with one entry each.
		TestSupport.post(bob, "statuses/comment.json", "id", mine.get("id").asText(), "comment", "nice one");
		TestSupport.post(alice.accessToken, "favorites/create.json", "id", fav.get("id").asText());

		// Opening waits for only one message; the fuller wait below is what the row texts need.
		Messages messages = open(allChannels(), 1);

		ArrayList<String> names = new ArrayList<String>();
		for (Tab tab : messages.tabs) {
			names.add(tab.getText().toString());
		}
		assertEquals("[Inbox, @Me, Comments, Private messages, Favourites]", names.toString());
		assertEquals("Inbox", ((TextView) messages.findViewById(R.id.txt_foldername)).getText().toString());
		waitForList(messages, 4);
		assertEquals("[my own post, worth keeping, @Alice see you, hello from bob]", rowTexts(messages).toString());

		clickTab(messages, "@Me");
		waitForList(messages, 1);
		// The test expects folder type 9 on the fragment after the @Me tab is clicked.
		assertEquals(9, messages.getCurrentFragment().folderType);
		assertEquals("@Me", ((TextView) messages.findViewById(R.id.txt_foldername)).getText().toString());
		assertEquals("[@Alice see you]", rowTexts(messages).toString());

		clickTab(messages, "Comments");
		waitForList(messages, 1);
		assertEquals("[nice one]", rowTexts(messages).toString());

		clickTab(messages, "Favourites");
		waitForList(messages, 1);
		assertEquals("[worth keeping]", rowTexts(messages).toString());
	}

	@Test
	public void refreshWithTwoAccountsEndsAndShowsTheSecondAccountsStatus() {
		// Carol becomes a second signed-in account, so the all-accounts list fetches for both
		// alice and carol.
		Channel carol = TestSupport.signIn(RuntimeEnvironment.getApplication(), "carol", "carol123");
		TestSupport.post(carol.accessToken, "statuses/update.json", "status", "carol was here");
		nextSecond();
		TestSupport.post(bob, "statuses/update.json", "status", "hello from bob");
		Messages messages = open(allChannels(), 1);

		// carol's older status is fetched online but is not newer than the list: the spinner stops
		tapRow(messages, 0);
		waitForList(messages, 1);
		// The extra second stamps carol's second status later than bob's, so it heads the list
		// after the refresh.
		nextSecond();
		TestSupport.post(carol.accessToken, "statuses/update.json", "status", "carol again");
		tapRow(messages, 0);
		waitForList(messages, 2);
		// The expected list holds two rows, and carol's first status is not among them.
		assertEquals("[carol again, hello from bob]", rowTexts(messages).toString());
	}

	@Test
	public void titleAndPanelButtonsRouteAsTheCodeSays() {
		TestSupport.post(bob, "statuses/update.json", "status", "first");
		Messages messages = open(allChannels(), 1);

		// Each click below is checked through nextActivity, which takes the intent it reads, so
		// each check sees only the activity that its own click started.
		messages.findViewById(R.id.title_bar_left_button).performClick();
		assertEquals(NewMessage.class.getName(), nextActivity(messages));
		messages.findViewById(R.id.btn_special).performClick();
		assertEquals(Special.class.getName(), nextActivity(messages));
		messages.onSearchRequested();
		assertEquals(Search.class.getName(), nextActivity(messages));

		// refresh in the title bar shows what is new in the store (the background fetch fills it)
		messages.findViewById(R.id.title_bar_right_button).performClick();
		// Read straight after the click, before any frame runs, to catch the progress bar while
		// the refresh is still going.
		assertEquals(View.VISIBLE, messages.findViewById(R.id.title_bar_right_progressBar).getVisibility());
		// The refresh is done once the button comes back, and then the progress bar must be gone.
		await(() -> messages.findViewById(R.id.title_bar_right_button).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, messages.findViewById(R.id.title_bar_right_progressBar).getVisibility());

		// the refresh row at the head of the list fetches what is new on the stand-in
		nextSecond();
		// The later timestamp puts "second" above "first" after the head-row refresh.
		TestSupport.post(bob, "statuses/update.json", "status", "second");
		tapRow(messages, 0);
		waitForList(messages, 2);
		assertEquals("[second, first]", rowTexts(messages).toString());

		// scroll mode opens the fling popup on the first message
		messages.findViewById(R.id.btn_scrollmode).performClick();
		await(() -> findText(topWindow(), "second") != null);
		// The popup opens on the first of the two messages, so it shows the position 1/2.
		assertNotNull(findText(topWindow(), "1/2"));

		// back on the all-accounts notice quits
		messages.onBackPressed();
		assertTrue(messages.isFinishing());
	}

	@Test
	public void turningTheScreenKeepsTheFolderAndItsList() {
		TestSupport.post(bob, "statuses/update.json", "status", "hello from bob");
		ActivityController<Messages> controller = Robolectric.buildActivity(Messages.class, allChannels()).setup();
		waitForList(controller.get(), 1);
		clickTab(controller.get(), "@Me");
		await(() -> true);
		clickTab(controller.get(), "Inbox");
		waitForList(controller.get(), 1);

		controller.recreate();
		Messages messages = controller.get();
		waitForList(messages, 1);
		assertEquals("Inbox", ((TextView) messages.findViewById(R.id.txt_foldername)).getText().toString());
		assertEquals("[hello from bob]", rowTexts(messages).toString());
	}

	@Test
	public void firstRunShowsHelpOnce() {
		// A count of 0 because nothing was posted; only the first open of the activity is expected
		// to start Help.
		Messages messages = open(allChannels(), 0);
		Intent help = shadowOf(messages).getNextStartedActivity();
		// Other activities may be started first, so intents are drained until the Help one is
		// found, or none remain.
		while (help != null && !help.getComponent().getClassName().equals(Help.class.getName())) {
			help = shadowOf(messages).getNextStartedActivity();
		}
		assertNotNull(help);
		Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
		View next = screen.findViewById(R.id.panel_cmd);
		// Three clicks on panel_cmd go through the help pages; the screen must not finish before
		// any click, and drawFrames lets each page's slide run before the next click.
		for (int page = 0; page < 3; page++) {
			assertFalse(screen.isFinishing());
			next.performClick();
			drawFrames(screen.getWindow().getDecorView());
		}
		assertTrue(screen.isFinishing());

		// A second open in the same test keeps the app state, and none of the activities it starts
		// may be Help.
		Messages again = open(allChannels(), 0);
		String started;
		while ((started = nextActivity(again)) != null) {
			assertFalse(Help.class.getName().equals(started));
		}
	}

	@Test
	public void footerLoadsOlderTimeHoleLoadsItsGapAndUnreadToggles() {
		for (int i = 1; i <= 25; i++) {
			TestSupport.post(bob, "statuses/update.json", "status", "old " + i);
		}
		// Of 25 statuses the first load brings 20, which the assertion below pins as the page
		// size.
		Messages messages = open(allChannels(), 20);
		assertEquals(20, messages.getCurrentFragment().msgIds.size());

		// the footer row loads the older ones
		ListView lv = messages.getCurrentFragment().getListView();
		// Scrolling to the last position puts the foot row on screen, which tapRow needs.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		await(() -> true);
		tapRow(messages, lv.getAdapter().getCount() - 1);
		waitForList(messages, 25);
		assertEquals(25, messages.getCurrentFragment().msgIds.size());

		// 25 newer ones: a refresh brings the newest 20 and leaves a time hole before the old ones
		nextSecond();
		for (int i = 1; i <= 25; i++) {
			TestSupport.post(bob, "statuses/update.json", "status", "new " + i);
		}
		lv.setSelection(0);
		await(() -> true);
		tapRow(messages, 0);
		waitForList(messages, 45);
		assertEquals(45, messages.getCurrentFragment().msgIds.size());
		View hole = null;
		// Rows are built fresh from position 1 up to just before the foot row, and the search
		// stops at the first row whose time-hole panel is visible.
		for (int row = 1; hole == null && row < lv.getAdapter().getCount() - 1; row++) {
			View v = lv.getAdapter().getView(row, null, lv);
			if (v.findViewById(R.id.panel_timehole).getVisibility() == View.VISIBLE) {
				hole = v;
			}
		}
		assertNotNull(hole);
		hole.findViewById(R.id.txt_timehole).performClick();
		waitForList(messages, 50);
		assertEquals(50, messages.getCurrentFragment().msgIds.size());

		// the read flag in the folder bar switches to unread-only messages and back
		assertFalse(messages.getCurrentFragment().unreadFlag);
		// A click on the folder bar toggles the fragment's unreadFlag, and the list reloads with
		// at least one row.
		messages.findViewById(R.id.ll_folders).performClick();
		assertTrue(messages.getCurrentFragment().unreadFlag);
		waitForList(messages, 1);
		messages.findViewById(R.id.ll_folders).performClick();
		assertFalse(messages.getCurrentFragment().unreadFlag);
	}

	@Test
	public void commentRowOpensItsCommandPanelRepliesAndDeletes() {
		JsonNode mine = TestSupport.post(alice.accessToken, "statuses/update.json", "status", "my own post");
		TestSupport.post(bob, "statuses/comment.json", "id", mine.get("id").asText(), "comment", "nice one");
		Messages messages = open(allChannels(), 1);
		clickTab(messages, "Comments");
		waitForList(messages, 1);

		// Row 1 is the first message because row 0 is the head row; tapping it opens the row's
		// command panel, where comments hide the share button.
		View row = tapRow(messages, 1);
		View panel = row.findViewById(R.id.panel_buttons);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, panel.findViewById(R.id.btn_share).getVisibility());

		panel.findViewById(R.id.btn_comment).performClick();
		Intent reply = shadowOf(messages).getNextStartedActivity();
		assertEquals("com.rennozo.app.CommentMessage", reply.getComponent().getClassName());
		// The reply activity receives a prefilled reply line that names Bob.
		assertEquals("回复 Bob:", reply.getStringExtra("ExtraReplyMessage"));

		// open shows the comment in the fling popup
		panel.findViewById(R.id.btn_open).performClick();
		await(() -> findText(topWindow(), "1/1") != null);
		assertNotNull(findText(topWindow(), "nice one"));
		assertNotNull(findText(topWindow(), "@Alice:my own post"));
		// The popup is closed with a back key down and up sent to its own window, as a hardware
		// key would.
		topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		await(() -> true);

		panel.findViewById(R.id.btn_del).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.button_ok).performClick();
		// The delete is confirmed first on the server, then in the fragment, whose list must
		// empty.
		await(() -> TestSupport.get(alice.accessToken, "statuses/comments_to_me.json").size() == 0);
		await(() -> messages.getCurrentFragment().msgIds.isEmpty());
	}

	@Test
	public void privateMessageNotificationOpensThePrivateTabWithItsPanel() {
		TestSupport.post(bob, "direct_messages/new.json", "user_id", TestSupport.ALICE_UID, "text", "psst alice");
		Intent notified = allChannels();
		// The test expects this folder type in the intent to open the Private messages tab.
		notified.putExtra("state_folder_type", 11);
		Messages messages = open(notified, 1);
		assertEquals("Private messages", ((TextView) messages.findViewById(R.id.txt_foldername)).getText().toString());
		assertEquals("[psst alice]", rowTexts(messages).toString());

		// a new private message flags its tab
		Intent flag = new Intent("RENNOZO.aciton_newmessage");
		// The new-message broadcast with the private type should add a right-hand drawable to the
		// private tab only.
		flag.putExtra("new_msg_type", "new_msg_private");
		messages.sendBroadcast(flag);
		await(() -> true);
		// Tab indexes follow the order the first test checks: 3 is Private messages and 4 is
		// Favourites.
		assertNotNull(messages.tabs.get(3).getCompoundDrawables()[2]);
		assertEquals(null, messages.tabs.get(4).getCompoundDrawables()[2]);

		View row = tapRow(messages, 1);
		View panel = row.findViewById(R.id.panel_buttons);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// share: SMS, e-mail, copy
		panel.findViewById(R.id.btn_share).performClick();
		await(() -> true);
		assertNotNull(findText(topWindow(), "Share by SMS"));
		assertNotNull(findText(topWindow(), "Share by e-mail"));
		((View) findText(topWindow(), "Share by SMS").getParent()).performClick();
		Intent sms = shadowOf(messages).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS share starts a VIEW intent whose sms_body carries the message text.
		assertTrue(sms.getStringExtra("sms_body").contains("psst alice"));
		// The share popup is opened again to reach the copy item, whose result is read from the
		// clipboard.
		panel.findViewById(R.id.btn_share).performClick();
		await(() -> true);
		((View) findText(topWindow(), "Copy text").getParent()).performClick();
		assertTrue(((ClipboardManager) messages.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
				.getItemAt(0).getText().toString().contains("psst alice"));

		panel.findViewById(R.id.btn_del).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.button_ok).performClick();
		// The delete of the private message is seen on the server in bob's sent list.
		await(() -> TestSupport.get(bob, "direct_messages/sent.json").size() == 0);
	}

	@Test
	public void rowOpensTheFlingPopupWhoseLinksOpenUserTopicAndPage() {
		TestSupport.post(bob, "statuses/update.json", "status", "hi @Carol on #rain# see http://example.com/a");
		Messages messages = open(allChannels(), 1);

		tapRow(messages, 1);
		await(() -> findText(topWindow(), "1/1") != null);
		View popup = topWindow();
		TextView body = findText(popup, "hi @Carol on #rain# see http://example.com/a");
		assertNotNull(body);
		Spanned text = (Spanned) body.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		// The test expects three links in the text, and uses them by index as user, topic and web
		// page.
		assertEquals(3, spans.length);
		spans[0].onClick(body);
		Intent user = shadowOf(messages).getNextStartedActivity();
		assertEquals("com.rennozo.app.UserDetail", user.getComponent().getClassName());
		// The user link passes the name without its @ sign.
		assertEquals("Carol", user.getStringExtra("ExtraUserId"));
		spans[1].onClick(body);
		Intent topic = shadowOf(messages).getNextStartedActivity();
		assertEquals(MessagesOnline.class.getName(), topic.getComponent().getClassName());
		// The topic link opens MessagesOnline with the name inside the # marks.
		assertEquals("rain", topic.getStringExtra("extra_name"));
		spans[2].onClick(body);
		Intent page = shadowOf(messages).getNextStartedActivity();
		assertEquals("com.rennozo.app.WebViewLocal", page.getComponent().getClassName());
		assertEquals("http://example.com/a", page.getStringExtra("extra_url"));
	}

	@Test
	public void scrollingToAndFroEntersFullScreenAndTheBarLeavesIt() {
		for (int i = 1; i <= 14; i++) {
			TestSupport.post(bob, "statuses/update.json", "status", "status " + i);
		}
		Messages messages = open(allChannels(), 14);
		ListView lv = messages.getCurrentFragment().getListView();
		ListAdapter adapter = lv.getAdapter();
		// Building rows 2 to 13 in order stands in for scrolling through them, and the test
		// expects this alone to switch the screen to full screen.
		for (int row = 2; row <= 13; row++) {
			adapter.getView(row, null, lv);
		}
		assertTrue(messages.isFullScreen());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.panel_bar).getVisibility());
		assertEquals(View.GONE, messages.findViewById(R.id.panel_bartop).getVisibility());
		assertEquals(View.GONE, messages.findViewById(R.id.panel_cmd).getVisibility());

		// The text in the bar turns full screen off and brings the top bar back.
		messages.findViewById(R.id.txt_normalscreen).performClick();
		assertFalse(messages.isFullScreen());
		assertEquals(View.GONE, messages.findViewById(R.id.panel_bar).getVisibility());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.panel_bartop).getVisibility());

		// back in full screen only leaves full screen
		for (int row = 2; row <= 13; row++) {
			adapter.getView(row, null, lv);
		}
		assertTrue(messages.isFullScreen());
		messages.onBackPressed();
		assertFalse(messages.isFullScreen());
		assertFalse(messages.isFinishing());
	}

	@Test
	public void popupButtonsRepostFavouriteAndCommentTheShownStatus() {
		JsonNode status = TestSupport.post(bob, "statuses/update.json", "status", "repost me");
		// Alice favourites bob's status first, so the popup's favourite button offers to take the
		// favourite back.
		TestSupport.post(alice.accessToken, "favorites/create.json", "id", status.get("id").asText());
		Messages messages = open(allChannels(), 1);
		tapRow(messages, 1);
		await(() -> findText(topWindow(), "1/1") != null);
		View popup = topWindow();
		// bob's status on the first row: no delete, and the favourite button takes it back
		assertEquals(View.GONE, popup.findViewById(R.id.btn_del).getVisibility());
		assertEquals(messages.getString(R.string.btn_unfavorite), ((TextView) popup.findViewById(R.id.btn_favorite)).getText().toString());

		popup.findViewById(R.id.btn_share).performClick();
		await(() -> findText(topWindow(), "Share by e-mail") != null);
		((View) findText(topWindow(), "Share by e-mail").getParent()).performClick();
		Intent mail = shadowOf(messages).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());

		popup.findViewById(R.id.btn_repost).performClick();
		Intent repost = shadowOf(messages).getNextStartedActivity();
		assertEquals(NewMessage.class.getName(), repost.getComponent().getClassName());
		// The test expects a repost to start NewMessage with launch mode 3.
		assertEquals(3, repost.getIntExtra("extra_launch_mode", 0));

		popup.findViewById(R.id.btn_favorite).performClick();
		// The click removes the favourite, seen when alice's favourites list on the server is
		// empty.
		await(() -> TestSupport.get(alice.accessToken, "favorites.json").size() == 0);

		popup.findViewById(R.id.btn_comment).performClick();
		Intent comment = shadowOf(messages).getNextStartedActivity();
		assertEquals("com.rennozo.app.CommentMessage", comment.getComponent().getClassName());
	}

	@Test
	public void thumbnailOpensTheImagePopupAndFromItTheImageViewer() throws Exception {
		// The uploaded status carries a picture, so its row gets a thumbnail.
		upload(bob, "a picture");
		Messages messages = open(allChannels(), 1);
		ListView lv = messages.getCurrentFragment().getListView();
		// Child 1 is the first message while the list is at its top, and its thumbnail shows only
		// after the picture loads.
		await(() -> lv.getChildAt(1).findViewById(R.id.img_attach).getVisibility() == View.VISIBLE);
		lv.getChildAt(1).findViewById(R.id.img_attach).performClick();
		await(() -> topWindow().findViewById(R.id.img_zoom) != null
				&& topWindow().findViewById(R.id.img_zoom).getVisibility() == View.VISIBLE);
		topWindow().findViewById(R.id.img_zoom).performClick();
		Intent viewer = shadowOf(messages).getNextStartedActivity();
		assertEquals("com.rennozo.app.ShowImage", viewer.getComponent().getClassName());
		// The image viewer receives the picture's original URL, which the test expects to contain
		// "pic/".
		assertTrue(viewer.getStringExtra("extra_url_origin").contains("pic/"));
	}

	@Test
	public void zoneNoticeCollectsItsMembersAccounts() {
		Channel carol = TestSupport.signIn(RuntimeEnvironment.getApplication(), "carol", "carol123");
		// A member that ties carol's Channel to bob's user id, saved in the member cache and then
		// placed in a zone.
		Member member = new Member(1, carol._id, TestSupport.BOB_UID);
		MemberCache.addMember(RuntimeEnvironment.getApplication(), member);
		Zone zone = new Zone("close friends");
		zone.memberIds.add(member._id);
		DataHelper.addData(RuntimeEnvironment.getApplication(), zone);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Messages.class);
		intent.putExtra("extra_notice_type", 102);
		intent.putExtra("extra_name", zone.name);
		intent.putExtra("extra_target_id", zone._id);
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		// Only carol's Channel is expected, though alice is also signed in: the notice collects
		// the accounts of the zone's members.
		assertEquals(1, messages.getChannels().size());
		assertEquals(carol._id, messages.getChannels().get(0)._id);
	}

	@Test
	public void deleteWithoutNetworkIsQueued() {
		TestSupport.post(bob, "direct_messages/new.json", "user_id", TestSupport.ALICE_UID, "text", "psst alice");
		JsonNode mine = TestSupport.post(alice.accessToken, "statuses/update.json", "status", "my own post");
		TestSupport.post(bob, "statuses/comment.json", "id", mine.get("id").asText(), "comment", "nice one");
		Intent notified = allChannels();
		notified.putExtra("state_folder_type", 11);
		Messages messages = open(notified, 1);
		// Both rows are tapped while their tabs are shown, opening their panels; the row views are
		// kept and their delete buttons are clicked later, after the tab switch.
		View privateRow = tapRow(messages, 1);
		clickTab(messages, "Comments");
		waitForList(messages, 1);
		View commentRow = tapRow(messages, 1);

		String api = System.getProperty("rennozo.api.url");
		// The API URL is sent to a local address, and the test expects the deletes to fail there
		// and be queued.
		System.setProperty("rennozo.api.url", "http://127.0.0.1:9/");
		try {
			privateRow.findViewById(R.id.btn_del).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			// Waiting for one queued task before the second delete lets each count be tied to its
			// own click.
			await(() -> TaskQueueManager.getInstance(messages).getTaskIds().size() == 1);
			commentRow.findViewById(R.id.btn_del).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			await(() -> TaskQueueManager.getInstance(messages).getTaskIds().size() == 2);
		} finally {
			// The previous URL is restored even when a wait fails, so later requests reach the
			// stub again.
			System.setProperty("rennozo.api.url", api);
		}
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (String id : TaskQueueManager.getInstance(messages).getTaskIds()) {
			types.add(TaskQueueManager.getInstance(messages).getTaskItem(id).taskType);
		}
		// The test expects task types 17 and 8 among the two queued tasks.
		assertTrue(types.contains(17));
		assertTrue(types.contains(8));
		// Neither delete reached the server, so both the private message and the comment remain
		// there.
		assertEquals(1, TestSupport.get(bob, "direct_messages/sent.json").size());
		assertEquals(1, TestSupport.get(alice.accessToken, "statuses/comments_to_me.json").size());
	}

	/** Posts a status with a small picture, as the composer does (multipart). */
	static void upload(String token, String text) throws Exception {
		// A blank 40 by 30 RGB image encoded as PNG in memory makes the attached picture.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The body is built by hand: a status text field, a pic file part with the PNG bytes, and
		// the closing boundary with its trailing dashes.
		String boundary = "----h6boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n" + text
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"p.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(png.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The upload path is joined to the base URL that startStub returns.
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.startStub() + "statuses/upload.json")
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The token goes in the Authorization header under the OAuth2 scheme.
		c.setRequestProperty("Authorization", "OAuth2 " + token);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(body.toByteArray());
		// Anything but 200 fails the calling test at once; the response stream is then closed
		// unread.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
