package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.app.Help;
import com.rennozo.app.NewMessage;
import com.rennozo.app.Search;
import com.rennozo.app.Special;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.ui.fling.Tab;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main timeline: Messages with its folder tabs and message lists, run against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	Channel alice;
	String bob;

	@Before
	public void setUp() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		// the network is up (TaskService's connectivity check sets this in the running app)
		AppStatusUtil.isInBackground = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		bob = TestSupport.token("bob", "bob123");
		TestSupport.post(alice.accessToken, "friendships/create.json", "user_id", TestSupport.BOB_UID);
	}

	static Intent allChannels() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Messages.class);
		intent.putExtra("extra_notice_type", 401);
		intent.putExtra("extra_name", "All accounts");
		intent.putExtra("extra_target_id", "");
		return intent;
	}

	static Messages open(Intent intent, int count) {
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		waitForList(messages, count);
		return messages;
	}

	/** Waits until the shown folder's list holds at least count messages and no fetch runs. */
	static void waitForList(Messages messages, int count) {
		TestSupport.waitFor(() -> {
			MessageListFragment list = messages.launchNotices();
			return list != null && list.getView() != null && list.msgIds.size() >= count
					&& list.getListView().getChildAt(0) != null
					&& list.getListView().getChildAt(0).findViewById(R.id.progress_extra)
							.getVisibility() != View.VISIBLE;
		});
	}

	/** The texts shown in the rows of the folder's list. */
	static ArrayList<String> rowTexts(Messages messages) {
		ListView lv = messages.launchNotices().getListView();
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			texts.add(((TextView) row.findViewById(R.id.txt_content)).getText().toString());
		}
		return texts;
	}

	/** The stand-in stamps statuses to the second: one second apart keeps their order. */
	static void nextSecond() {
		SystemClock.sleep(0);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static void clickTab(Messages messages, String name) {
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
		ListView lv = messages.launchNotices().getListView();
		View v = lv.getChildAt(row - lv.getFirstVisiblePosition());
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2,
				v.getHeight() / 2, 0));
		lv.performItemClick(v, row, lv.getItemIdAtPosition(row));
		TestSupport.waitFor(() -> true);
		return v;
	}

	/** The content of the window shown last (a popup). */
	static View topWindow() {
		ArrayList<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	/** Lets half a second of frames be drawn, as the screen does while a page slides over. */
	static void drawFrames(View root) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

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
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void opensOnTheInboxWithTheStandInStatusesAndSwitchesFolders() {
		TestSupport.post(bob, "statuses/update.json", "status", "hello from bob");
		nextSecond();
		TestSupport.post(bob, "statuses/update.json", "status", "@Alice see you");
		nextSecond();
		JsonNode fav = TestSupport.post(bob, "statuses/update.json", "status", "worth keeping");
		nextSecond();
		JsonNode mine = TestSupport.post(alice.accessToken, "statuses/update.json", "status", "my own post");
		TestSupport.post(bob, "statuses/comment.json", "id", mine.get("id").asText(), "comment", "nice one");
		TestSupport.post(alice.accessToken, "favorites/create.json", "id", fav.get("id").asText());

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
		assertEquals(9, messages.launchNotices().folderType);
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
	public void titleAndPanelButtonsRouteAsTheCodeSays() {
		TestSupport.post(bob, "statuses/update.json", "status", "first");
		Messages messages = open(allChannels(), 1);

		messages.findViewById(R.id.title_bar_left_button).performClick();
		assertEquals(NewMessage.class.getName(), nextActivity(messages));
		messages.findViewById(R.id.btn_special).performClick();
		assertEquals(Special.class.getName(), nextActivity(messages));
		messages.onSearchRequested();
		assertEquals(Search.class.getName(), nextActivity(messages));

		// refresh in the title bar shows what is new in the store (the background fetch fills it)
		messages.findViewById(R.id.title_bar_right_button).performClick();
		assertEquals(View.VISIBLE, messages.findViewById(R.id.title_bar_right_progressBar).getVisibility());
		TestSupport.waitFor(() -> messages.findViewById(R.id.title_bar_right_button).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, messages.findViewById(R.id.title_bar_right_progressBar).getVisibility());

		// the refresh row at the head of the list fetches what is new on the stand-in
		nextSecond();
		TestSupport.post(bob, "statuses/update.json", "status", "second");
		tapRow(messages, 0);
		waitForList(messages, 2);
		assertEquals("[second, first]", rowTexts(messages).toString());

		// scroll mode opens the fling popup on the first message
		messages.findViewById(R.id.btn_scrollmode).performClick();
		TestSupport.waitFor(() -> findText(topWindow(), "second") != null);
		assertNotNull(findText(topWindow(), "1/2"));

		// back on the all-accounts notice quits
		messages.onBackPressed();
		assertTrue(messages.isFinishing());
	}

	@Test
	public void firstRunShowsHelpOnce() {
		Messages messages = open(allChannels(), 0);
		Intent help = shadowOf(messages).getNextStartedActivity();
		while (help != null && !help.getComponent().getClassName().equals(Help.class.getName())) {
			help = shadowOf(messages).getNextStartedActivity();
		}
		assertNotNull(help);
		Help screen = Robolectric.buildActivity(Help.class, help).setup().get();
		View next = screen.findViewById(R.id.panel_cmd);
		for (int page = 0; page < 3; page++) {
			assertFalse(screen.isFinishing());
			next.performClick();
			drawFrames(screen.getWindow().getDecorView());
		}
		assertTrue(screen.isFinishing());

		Messages again = open(allChannels(), 0);
		String started;
		while ((started = nextActivity(again)) != null) {
			assertFalse(Help.class.getName().equals(started));
		}
	}
}
