/*
 * Robolectric tests that drive the MessagesOnline screen through real taps and clicks and check
 * the result both on screen and through TestSupport's HTTP helpers. setUp signs alice in as the
 * channel that every opened screen uses, and keeps bob's token so that bob can post the statuses
 * she sees. The open helper builds the launch intent, row lays the list out so its rows exist, and
 * tap sends a touch and then an item click. Lists fill after open returns, so every check of
 * loaded content waits through TestSupport.waitFor.
 */
package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.app.CommentsToMessage;
import com.rennozo.app.NewMessage;
import com.rennozo.app.UserDetail;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.data.Channel;
import com.rennozo.data.TaskItem;
import com.rennozo.data.UMessage;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.io.FileOutputStream;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesOnlineTest {

	/**
	 * Its _id goes into each launch intent, and its accessToken reads alice's favourites and
	 * timeline back.
	 */
	private Channel alice;
	/**
	 * A bare token, used only to post as bob.
	 */
	private String bob;

	@Before
	public void setUp() {
		// The reset runs before the sign-ins, so whatever it clears cannot undo them.
		TestSupport.resetStub();
		// Sets the online flag directly, for the code that reads AppStatusUtil.hasNetwork.
		AppStatusUtil.hasNetwork = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		bob = TestSupport.token("bob", "bob123");
	}

	/** Opens MessagesOnline the way UserDetail, Channels and SpecialMemberFragment do. */
	private MessagesOnline open(int type, String targetId, String name, String trend) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MessagesOnline.class);
		// The notice type is 104 on every screen opened here; extra_type picks the list: 1 for a
		// user timeline, 2 for favourites, 3 for a topic.
		i.putExtra("extra_notice_type", 104);
		i.putExtra("extra_target_id", targetId);
		i.putExtra("extra_name", name);
		i.putExtra("extra_trend_name", trend);
		i.putExtra("ExtraChannelId", alice._id);
		i.putExtra("extra_type", type);
		// setup() takes the activity through create, start and resume, so loading may already be
		// under way when it returns.
		return Robolectric.buildActivity(MessagesOnline.class, i).setup().get();
	}

	public static View row(ListView lv, int position) {
		// The ListView has no child rows until it is measured and laid out; the 4000 pixel height
		// lets every row of these short lists exist at once.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		// getChildAt counts from the first visible row, so the adapter position is shifted; with
		// the list at its top the two are equal.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** A tap as the user makes it: the row's touch listener tags where it landed, then the click. */
	public static void tap(ListView lv, int position, float x, float y) {
		View v = row(lv, position);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the row's touch listener records the point before the
		// click; (240, 100) hits the row body, (10, 10) its corner.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.performItemClick(v, position, lv.getItemIdAtPosition(position));
	}

	@Test
	public void userTimelineRefreshAndRowCommands() {
		// Two statuses posted before opening, so the first load must show exactly two, newest
		// first.
		TestSupport.post(bob, "statuses/update.json", "status", "first from bob");
		TestSupport.post(bob, "statuses/update.json", "status", "second from bob");
		MessagesOnline mo = open(1, TestSupport.BOB_UID, "Bob", null);
		assertEquals("Bob", ((TextView) mo.findViewById(R.id.txt_noticename)).getText().toString());
		TestSupport.waitFor(() -> mo.msgIds.size() == 2);
		assertEquals("second from bob", MessageUtil.getCachedMessage(mo.msgIds.get(0)).body);

		// refresh brings the new status in at the top
		TestSupport.post(bob, "statuses/update.json", "status", "third from bob");
		// rightButton refreshes; the wait also needs isRefreshing false, so it covers the end of
		// the refresh and not only the new row.
		mo.rightButton.performClick();
		TestSupport.waitFor(() -> mo.msgIds.size() == 3 && !mo.isRefreshing);
		assertEquals("third from bob", MessageUtil.getCachedMessage(mo.msgIds.get(0)).body);

		// a tap opens the row's command panel; favourite reaches the stand-in
		ListView lv = mo.listView;
		tap(lv, 0, 240, 100);
		View panel = row(lv, 0).findViewById(R.id.panel_buttons);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The status is bob's and the screen's channel is alice, so delete stays hidden; on her
		// own timeline it shows.
		assertEquals(View.GONE, panel.findViewById(R.id.btn_del).getVisibility());
		panel.findViewById(R.id.btn_favorite).performClick();
		TestSupport.waitFor(() -> TestSupport.get(alice.accessToken, "favorites.json").size() == 1);
		JsonNode fav = TestSupport.get(alice.accessToken, "favorites.json").get(0);
		assertEquals("third from bob", fav.get("text").getTextValue());

		// comment and repost open their screens for the status
		UMessage msg = MessageUtil.getCachedMessage(mo.msgIds.get(0));
		panel.findViewById(R.id.btn_comment).performClick();
		// getNextStartedActivity takes the intent off the queue, so each launch is read right
		// after its click.
		Intent next = shadowOf(mo).getNextStartedActivity();
		assertEquals(CommentsToMessage.class.getName(), next.getComponent().getClassName());
		assertEquals(msg.innerId, next.getStringExtra("extra_msg_id"));
		panel.findViewById(R.id.btn_repost).performClick();
		next = shadowOf(mo).getNextStartedActivity();
		assertEquals(NewMessage.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("extra_launch_mode", 0));

		// share: copy to the clipboard
		panel.findViewById(R.id.btn_share).performClick();
		assertNotNull(mo.shareMenu);
		// Command 13 is the clipboard entry of the share menu, run directly instead of through a
		// tap on the menu.
		mo.runFloatCommand(13);
		ClipboardManager cm = (ClipboardManager) mo.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("third from bob"));

		// a second tap on the selected row opens the pager; the corner opens the sender
		tap(lv, 0, 240, 100);
		assertNotNull(mo.pagerLoader);
		mo.pagerLoader.close();
		// A corner tap on row 1 opens UserDetail for the sender, whose uid is bob's.
		tap(lv, 1, 10, 10);
		next = shadowOf(mo).getNextStartedActivity();
		assertEquals(UserDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(TestSupport.BOB_UID, next.getStringExtra("ExtraUserId"));
	}

	@Test
	public void ownTimelineDeletesAndLoadsMore() {
		String token = alice.accessToken;
		// 22 statuses against a first page of 20: the first load stops at 20, and position 20 is
		// the footer just past them.
		for (int i = 1; i <= 22; i++) {
			TestSupport.post(token, "statuses/update.json", "status", "alice " + i);
		}
		MessagesOnline mo = open(1, TestSupport.ALICE_UID, "Alice", null);
		TestSupport.waitFor(() -> mo.msgIds.size() == 20);

		// the "more" footer fetches page 2
		tap(mo.listView, 20, 240, 20);
		TestSupport.waitFor(() -> mo.msgIds.size() == 22);

		tap(mo.listView, 0, 240, 100);
		View del = row(mo.listView, 0).findViewById(R.id.btn_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		// Delete asks first; confirming in the latest dialog drops the row at once, before the
		// server shows 21.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertEquals(21, mo.msgIds.size());
		// count=50 is above the 22 posted, so the size is the whole timeline.
		TestSupport.waitFor(() -> TestSupport.get(token, "statuses/user_timeline.json?count=50").size() == 21);

		// with the server out of reach the delete is queued for later
		tap(mo.listView, 0, 240, 100);
		String innerId = MessageUtil.getCachedMessage(mo.msgIds.get(0)).innerId;
		String api = System.getProperty(Weibo.API_URL_PROPERTY);
		// The API address is redirected only for this delete and put back in finally, so later
		// steps and tests use the previous address.
		System.setProperty(Weibo.API_URL_PROPERTY, "http://127.0.0.1:9/");
		try {
			row(mo.listView, 0).findViewById(R.id.btn_del).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			TestSupport.waitFor(() -> mo.getString(R.string.network_exception_addtodo).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty(Weibo.API_URL_PROPERTY, api);
		}
		TaskItem queued = TaskQueueManager.getInstance(mo).getTasks().get(0);
		// The failed delete is kept as task type 5, and its content must name the status's
		// innerId.
		assertEquals(5, queued.taskType);
		assertTrue(queued.content.contains(innerId));
	}

	@Test
	public void theThumbnailOpensTheImagePopup() throws Exception {
		Channel bobChannel = TestSupport.signIn(RuntimeEnvironment.getApplication(), "bob", "bob123");
		File pic = File.createTempFile("pic", ".png");
		// A 40 by 30 PNG in a temp file gives the status a picture.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pic));
		// uploadStatus takes a Channel, so bob is signed in here instead of posting with his
		// token.
		WeiboMessages.uploadStatus(RuntimeEnvironment.getApplication(), bobChannel, "with a picture", pic);
		MessagesOnline mo = open(1, TestSupport.BOB_UID, "Bob", null);
		TestSupport.waitFor(() -> mo.msgIds.size() == 1);
		View thumb = row(mo.listView, 0).findViewById(R.id.img_attach);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		thumb.performClick();
		assertNotNull(mo.imagePopup);
	}

	@Test
	public void favouritesListDropsAnUnfavouredStatus() {
		JsonNode st = TestSupport.post(bob, "statuses/update.json", "status", "keep this");
		// Alice favourites bob's status by id, so her favourites list (type 2) starts with one
		// entry.
		TestSupport.post(alice.accessToken, "favorites/create.json", "id", st.get("id").toString());
		MessagesOnline mo = open(2, TestSupport.ALICE_UID, "Favourites", null);
		TestSupport.waitFor(() -> mo.msgIds.size() == 1);

		// a refresh starts again at the first page
		mo.rightButton.performClick();
		TestSupport.waitFor(() -> !mo.isRefreshing);
		// Still one entry after the refresh, so the first page replaced the list instead of being
		// appended.
		assertEquals(1, mo.msgIds.size());

		tap(mo.listView, 0, 240, 100);
		// On the favourites list this button removes the favourite, and the row leaves the list.
		row(mo.listView, 0).findViewById(R.id.btn_favorite).performClick();
		TestSupport.waitFor(() -> mo.msgIds.size() == 0);
		assertEquals(0, TestSupport.get(alice.accessToken, "favorites.json").size());
	}

	@Test
	public void topicListsTheStoredMessagesThatNameIt() throws Exception {
		for (String text : new String[] { "#cats# are great", "dogs only" }) {
			JsonNode st = TestSupport.post(bob, "statuses/update.json", "status", text);
			// Both statuses are stored for alice with kind 105, so the topic screen has two
			// messages to choose from.
			WeiboMessages.saveStatusMessage(RuntimeEnvironment.getApplication(), alice,
					CommonUtils.fromJson(st.toString(), Status.class), 105, false);
		}
		// The trend name "#cats#" selects the messages, so only the first text appears; "cats" is
		// the name shown in the header.
		MessagesOnline mo = open(3, "only_for_fill_show", "cats", "#cats#");
		TestSupport.waitFor(() -> mo.msgIds.size() == 1);
		assertEquals("#cats# are great", MessageUtil.getMessageById(mo, mo.msgIds.get(0)).body);
	}
}
