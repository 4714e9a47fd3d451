package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.app.Help;
import com.rennozo.app.NewMessage;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.ui.fling.Tab;
import com.rennozo.util.CommonUtils;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main timeline: Messages with its folder tabs and message lists, run against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Channel alice;
	private String bob;

	@Before
	public void setUp() {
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

	static Messages open(Intent intent) {
		long t = System.currentTimeMillis();
		final Thread main = Thread.currentThread();
		Thread dump = new Thread(() -> { for (int k = 0; k < 3; k++) { try { Thread.sleep(4000); } catch (Exception e) { return; } System.out.println("DUMP"); for (StackTraceElement el : main.getStackTrace()) System.out.println("  " + el); } });
		dump.setDaemon(true); dump.start();
		Messages messages = Robolectric.buildActivity(Messages.class, intent).setup().get();
		System.out.println("SETUP " + (System.currentTimeMillis() - t));
		waitForList(messages, 1);
		return messages;
	}

	/** Waits until the shown folder's list holds at least count messages and no fetch runs. */
	static void waitForList(Messages messages, int count) {
		TestSupport.waitFor(() -> {
			MessageListFragment list = messages.launchNotices();
			return list != null && list.msgIds.size() >= count
					&& list.getView().findViewById(R.id.progress_extra).getVisibility() != View.VISIBLE;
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

		System.out.println("T0 " + System.currentTimeMillis());
		Messages messages = open(allChannels());
		System.out.println("T0b " + System.currentTimeMillis());

		ArrayList<String> names = new ArrayList<String>();
		for (Tab tab : messages.tabs) {
			names.add(tab.getText().toString());
		}
		assertEquals("[Inbox, @Me, Comments, Private messages, Favourites]", names.toString());
		assertEquals("Inbox", ((TextView) messages.findViewById(R.id.txt_foldername)).getText().toString());
		waitForList(messages, 4);
		assertEquals("[my own post, worth keeping, @Alice see you, hello from bob]", rowTexts(messages).toString());

		System.out.println("T1 " + System.currentTimeMillis());
		clickTab(messages, "@Me");
		waitForList(messages, 1);
		assertEquals(9, messages.launchNotices().folderType);
		assertEquals("@Me", ((TextView) messages.findViewById(R.id.txt_foldername)).getText().toString());
		assertEquals("[@Alice see you]", rowTexts(messages).toString());

		System.out.println("T2 " + System.currentTimeMillis());
		clickTab(messages, "Comments");
		waitForList(messages, 1);
		assertEquals("[nice one]", rowTexts(messages).toString());

		clickTab(messages, "Favourites");
		waitForList(messages, 1);
		assertEquals("[worth keeping]", rowTexts(messages).toString());
	}
}
