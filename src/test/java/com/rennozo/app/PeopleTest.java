/*
 * Each screen is opened by screen() with alice's channel id and an optional user id extra. The
 * helpers read the UI by walking views: texts collects TextViews recursively, tapMenu finds a
 * popup item by title, rows joins each row's first name field, and clickRow clicks a row after
 * setting its tag to pick the tap zone. Tests seed friendships and statuses through TestSupport,
 * then check the server's friends/ids.json, NoticeCache or TaskQueueManager. The offline test
 * repoints the API URL property and restores it in a finally block.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.data.Channel;
import com.rennozo.data.NoticeItem;
import com.rennozo.provider.NoticeCache;
import com.rennozo.storage.TaskQueueManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * People: a user's detail (follow, unfollow), followings and followers, the pinyin filter, special
 * follows (NoticesAddTo, Special, Notices) and hot topics, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	private Context context;
	private Channel alice;
	private String token;

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		context = RuntimeEnvironment.getApplication();
		alice = TestSupport.signIn(context, "alice", "alice123");
		token = alice.accessToken;
	}

	private static String idsOf(String token) {
		// Returns the ids array as JSON text, so contains(BOB_UID) is a substring check on that
		// text.
		return TestSupport.get(token, "friends/ids.json").get("ids").toString();
	}

	private <T extends Activity> T start(Class<T> type, String userId) {
		return screen(type, userId).get();
	}

	private <T extends Activity> ActivityController<T> screen(Class<T> type, String userId) {
		Intent intent = new Intent(context, type);
		intent.putExtra("ExtraChannelId", alice._id);
		if (userId != null) {
			intent.putExtra("ExtraUserId", userId);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Depth-first: a TextView is added, a ViewGroup is searched, and any other view is skipped.
	 */
	private static List<TextView> texts(View v, List<TextView> out) {
		if (v instanceof TextView) {
			out.add((TextView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Taps the row menu's item with that title. */
	private static void tapMenu(String title) {
		// Idling first lets the popup opened by the preceding click show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		for (TextView t : texts(menu.getContentView(), new ArrayList<TextView>())) {
			if (title.equals(t.getText().toString())) {
				t.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No item matched, so the test fails naming the title it wanted.
		throw new AssertionError("no menu item " + title);
	}

	/** The names the list's rows show (txt_nickname, row_text or notice_name). */
	private static String rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Skips null rows and rows with a negative view type, which hold no name.
			if (row == null || adapter.getItemViewType(i) < 0) {
				continue;
			}
			// The first of these ids found as a TextView wins; names are joined with commas, e.g.
			// "All special follows,Bob".
			for (int id : new int[] { R.id.txt_nickname, R.id.row_text, R.id.notice_name, R.id.hottrend_name }) {
				if (row.findViewById(id) instanceof TextView) {
					sb.append(sb.length() == 0 ? "" : ",").append(((TextView) row.findViewById(id)).getText());
					break;
				}
			}
		}
		return sb.toString();
	}

	/** Clicks row i as a tap in its middle (tag 2) or on its right-hand menu rail (tag 1). */
	private static void clickRow(ListView list, int i, int tag) {
		View row = list.getAdapter().getView(i, null, list);
		// The tag set here replaces whatever the adapter set, so the click takes the chosen zone.
		row.setTag(tag);
		list.performItemClick(row, i, list.getAdapter().getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView listOf(Object fragment) {
		// The screens' fragments are support-library ListFragments; the cast reaches their
		// ListView.
		return ((android.support.v4.app.ListFragment) fragment).getListView();
	}

	@Test
	public void userDetailShowsProfileFollowsAndUnfollows() {
		UserDetail detail = start(UserDetail.class, TestSupport.BOB_UID);
		final TextView name = (TextView) detail.findViewById(R.id.txt_nickname);
		TestSupport.waitFor(() -> "Bob".equals(name.getText().toString()));
		final TextView relation = (TextView) detail.findViewById(R.id.img_relation);
		// This is the button text before alice follows bob.
		assertEquals("加关注", relation.getText().toString());

		relation.performClick();
		// Waits for the server's friend ids first, then for the button to reflect the new state.
		TestSupport.waitFor(() -> idsOf(token).contains(TestSupport.BOB_UID));
		TestSupport.waitFor(() -> "Following".equals(relation.getText().toString()));

		// special follow on, then off, from the same menu
		String bobKey = alice._id + "_s_" + TestSupport.BOB_UID;
		relation.performClick();
		tapMenu("特别关注");
		assertEquals(104, NoticeCache.getNoticeByTargetId(context, bobKey).type);
		relation.performClick();
		tapMenu("取消特别关注");
		assertNull(NoticeCache.getNoticeByTargetId(context, bobKey));

		relation.performClick();
		tapMenu("取消关注");
		TestSupport.waitFor(() -> !idsOf(token).contains(TestSupport.BOB_UID));
		TestSupport.waitFor(() -> "加关注".equals(relation.getText().toString()));

		// @ and private message write to the user; the portrait opens in a popup
		detail.findViewById(R.id.btn_at).performClick();
		// The @ button opens the composer with "@Bob " preset.
		assertEquals("@Bob ", shadowOf(detail).getNextStartedActivity().getStringExtra("extra_repost_string"));
		detail.findViewById(R.id.btn_private).performClick();
		Intent pm = shadowOf(detail).getNextStartedActivity();
		// Mode 5 is the private-message mode of NewMessage.
		assertEquals(5, pm.getIntExtra("extra_launch_mode", 0));
		assertEquals(TestSupport.BOB_UID, pm.getStringExtra("ExtraUserId"));
		detail.findViewById(R.id.img_portrait).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// the counts open the user's followings
		detail.findViewById(R.id.panel_grid11).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(Followings.class.getName(), next.getComponent().getClassName());
		assertEquals(TestSupport.BOB_UID, next.getStringExtra("ExtraUserId"));
	}

	@Test
	public void followDialogFollowsOnEachChosenAccount() {
		// Signing carol in adds a second channel, so the follow button opens a dialog listing both
		// accounts; selecting both rows and confirming follows bob on each.
		String carol = TestSupport.signIn(context, "carol", "carol123").accessToken;
		UserDetail detail = start(UserDetail.class, TestSupport.BOB_UID);
		final TextView name = (TextView) detail.findViewById(R.id.txt_nickname);
		TestSupport.waitFor(() -> "Bob".equals(name.getText().toString()));
		detail.findViewById(R.id.img_relation).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView channels = (ListView) dialog.findViewById(R.id.list_select);
		for (int i = 0; i < 2; i++) {
			channels.performItemClick(channels.getAdapter().getView(i, null, channels), i, i);
		}
		dialog.findViewById(R.id.button_ok).performClick();
		TestSupport.waitFor(() -> idsOf(token).contains(TestSupport.BOB_UID) && idsOf(carol).contains(TestSupport.BOB_UID));
	}

	@Test
	public void offlineFollowAndUnfollowAreQueued() {
		TestSupport.post(token, "friendships/create.json", "user_id", TestSupport.BOB_UID);
		// opened by screen name (an @name in a message), with no followings cached yet
		UserDetail bob = start(UserDetail.class, "Bob");
		final TextView unfollow = (TextView) bob.findViewById(R.id.img_relation);
		TestSupport.waitFor(() -> "Following".equals(unfollow.getText().toString()));
		UserDetail carol = start(UserDetail.class, "1000000004");
		final TextView follow = (TextView) carol.findViewById(R.id.img_relation);
		TestSupport.waitFor(() -> "加关注".equals(follow.getText().toString()));

		String url = System.getProperty(Weibo.API_URL_PROPERTY);
		// Repointing the API makes both the unfollow and the follow fail and be queued; finally
		// restores the URL even if an assert fails.
		System.setProperty(Weibo.API_URL_PROPERTY, "http://127.0.0.1:9/");
		try {
			unfollow.performClick();
			tapMenu("取消关注");
			follow.performClick();
			TaskQueueManager queue = TaskQueueManager.getInstance(context);
			// Queue ids are the channel id, "_friendship_" and the target id, one task per user.
			String id = alice._id + "_friendship_";
			TestSupport.waitFor(() -> queue.getTaskItem(id + TestSupport.BOB_UID) != null
					&& queue.getTaskItem(id + "1000000004") != null);
			// Type 14 is the queued unfollow and 13 the queued follow.
			assertEquals(14, queue.getTaskItem(id + TestSupport.BOB_UID).taskType);
			assertEquals(13, queue.getTaskItem(id + "1000000004").taskType);
		} finally {
			System.setProperty(Weibo.API_URL_PROPERTY, url);
		}
	}

	@Test
	public void followingsAndFollowersListAUsersPeople() {
		String bob = TestSupport.token("bob", "bob123");
		// bob follows carol and alice follows bob, so bob's followings list Carol and his
		// followers list Alice.
		TestSupport.post(bob, "friendships/create.json", "user_id", "1000000004");
		TestSupport.post(token, "friendships/create.json", "user_id", TestSupport.BOB_UID);

		// one followed user: a tap on the name opens the user's detail
		Followings followings = start(Followings.class, TestSupport.BOB_UID);
		final ListView list = (ListView) followings.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> followings.userIds.size() == 1);
		assertEquals("Carol", rows(list));
		// Tag 2 taps the middle of the row, which opens that user's detail.
		clickRow(list, 0, 2);
		assertEquals("1000000004", shadowOf(followings).getNextStartedActivity().getStringExtra("ExtraUserId"));

		Followers followers = start(Followers.class, TestSupport.BOB_UID);
		final ListView list2 = (ListView) followers.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> followers.userIds.size() == 1);
		assertEquals("Alice", rows(list2));
		clickRow(list2, 0, 2);
		Intent next = shadowOf(followers).getNextStartedActivity();
		assertEquals(UserDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(TestSupport.ALICE_UID, next.getStringExtra("ExtraUserId"));
	}

	@Test
	public void ownFollowingsFilterByPinyin() throws Exception {
		TestSupport.post(token, "friendships/create.json", "user_id", TestSupport.BOB_UID);
		TestSupport.post(token, "friendships/create.json", "user_id", "1000000005");
		ActivityController<Followings2> screen = screen(Followings2.class, null);
		Followings2 own = screen.get();
		TestSupport.waitFor(() -> own.getCurrentFragment() != null && own.getCurrentFragment().getUserListAdapter() != null
				&& own.getCurrentFragment().getUserListAdapter().getCount() == 2);
		ListView list = listOf(own.getCurrentFragment());

		((EditText) own.findViewById(R.id.edt_filter)).setText("zs");
		TestSupport.waitFor(() -> list.getAdapter().getCount() < 3);
		assertEquals("张三", rows(list));
		((EditText) own.findViewById(R.id.edt_filter)).setText("zhang");
		TestSupport.waitFor(() -> "张三".equals(rows(list)));
		((EditText) own.findViewById(R.id.edt_filter)).setText("bo");
		TestSupport.waitFor(() -> "Bob".equals(rows(list)));

		// closing the screen stops the list's portrait loader
		Object fragment = own.getCurrentFragment();
		// loaderRunning checks the loader held in the fragment's loadingHelper field.
		assertTrue(TestSupport.loaderRunning(fragment, "loadingHelper"));
		screen.pause().stop().destroy();
		assertFalse(TestSupport.loaderRunning(fragment, "loadingHelper"));
	}

	@Test
	public void specialFollowIsAddedShownAndRemoved() throws Exception {
		TestSupport.post(token, "friendships/create.json", "user_id", TestSupport.BOB_UID);
		ActivityController<NoticesAddTo> addToScreen = screen(NoticesAddTo.class, null);
		NoticesAddTo addTo = addToScreen.get();
		TestSupport.waitFor(() -> addTo.getCurrentFragment() != null
				&& addTo.getCurrentFragment().getNoticesAdapter() != null
				&& addTo.getCurrentFragment().getNoticesAdapter().getCount() == 1);
		ListView list = listOf(addTo.getCurrentFragment());
		assertEquals("Bob", rows(list));
		clickRow(list, 0, 2);
		// Selecting the row adds bob's id to the selection sent back on confirm.
		assertEquals("[" + TestSupport.BOB_UID + "]", addTo.getSelectedIds().toString());
		addTo.findViewById(R.id.title_bar_right_button).performClick();
		assertTrue(addTo.isFinishing());
		// 99 is the result code for a saved choice; HotTrends returns it too.
		assertEquals(99, shadowOf(addTo).getResultCode());
		Object fragment = addTo.getCurrentFragment();
		assertTrue(TestSupport.loaderRunning(fragment, "loadingHelper"));
		addToScreen.pause().stop().destroy();
		assertFalse(TestSupport.loaderRunning(fragment, "loadingHelper"));

		// the special button of Messages opens Special; a long press opens the edit list, Notices
		Intent all = new Intent(context, com.rennozo.Messages.class).putExtra("extra_notice_type", 401)
				.putExtra("extra_name", "All").putExtra("extra_target_id", "");
		// Opens Messages for notice type 401 named "All", with an empty target id.
		Activity messages = Robolectric.buildActivity(com.rennozo.Messages.class, all).setup().get();
		messages.findViewById(R.id.btn_special).performClick();
		assertEquals(Special.class.getName(),
				shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
		messages.findViewById(R.id.btn_special).performLongClick();
		assertEquals(Notices.class.getName(),
				shadowOf(messages).getNextStartedActivity().getComponent().getClassName());

		Special special = start(Special.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Special's first tab starts with an "All special follows" entry, then Bob.
		ListView members = listOf(special.viewBuilders[0].getFragment());
		assertEquals("All special follows,Bob", rows(members));

		String bobKey = alice._id + "_s_" + TestSupport.BOB_UID;
		NoticeItem bobNotice = NoticeCache.getNoticeByTargetId(context, bobKey);
		assertEquals(104, bobNotice.type);
		Notices notices = start(Notices.class, null);
		ListView list3 = (ListView) notices.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list3.getAdapter() != null && list3.getAdapter().getCount() == 1);
		assertEquals("Bob", rows(list3));
		// Tag 1 opens the row menu; its delete item asks for confirmation, and button1 is the
		// dialog's positive button.
		clickRow(list3, 0, 1);
		tapMenu("删除");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertNotNull(confirm);
		confirm.findViewById(android.R.id.button1).performClick();
		TestSupport.waitFor(() -> list3.getAdapter().getCount() == 0);
		assertNull(NoticeCache.getNoticeByTargetId(context, bobKey));
		// a notice added elsewhere reloads the open list
		NoticeCache.addNotice(context, bobNotice);
		TestSupport.waitFor(() -> list3.getAdapter().getCount() == 1);
	}

	@Test
	public void hotTopicIsFollowedAsAKeyword() {
		// A status containing #Spring# makes that topic appear as a hot trend.
		TestSupport.post(token, "statuses/update.json", "status", "#Spring# is here");
		HotTrends trends = start(HotTrends.class, null);
		ListView list = (ListView) trends.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("#Spring#", rows(list));

		// Tapping the trend saves it as a keyword notice of type 901, keyed by "Spring" without
		// the hashes, and finishes the screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(trends.isFinishing());
		assertEquals(99, shadowOf(trends).getResultCode());
		NoticeItem keyword = NoticeCache.getNoticeByTargetId(context, "Spring");
		assertEquals(901, keyword.type);

		Special special = start(Special.class, null);
		((ViewGroup) special.findViewById(R.id.scroll_tabs)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("#Spring#", rows(listOf(special.viewBuilders[1].getFragment())));
	}
}
