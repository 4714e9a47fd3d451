/*
 * Robolectric tests for the Search activity: finding saved messages by a key word and driving the
 * buttons on each row, finding users online and then from the local cache when offline, and
 * refusing a blank key. Each test starts from setUp, which resets the server stub, turns the
 * network flag on and signs alice in. The search helper then builds a fully set-up activity and
 * types the key. Results arrive in the background, so tests poll the activity's messageIds or
 * users list with TestSupport.waitFor before they touch any row.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.MessagesOnlineTest;
import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.MessageUtil;
import com.rennozo.channel.weibo.Status;
import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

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
public class SearchTest {

	/**
	 * Account signed in by setUp; the messages in the first test are saved under it, and
	 * favourites are read back with its access token.
	 */
	private Channel alice;

	@Before
	public void setUp() {
		TestSupport.resetStub();
		// This static flag is shared across tests; it is set back to true here because the user
		// test switches it off for its offline half.
		AppStatusUtil.hasNetwork = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
	}

	/**
	 * Types the key only after the activity is built and set up, since the search field exists
	 * only then; the click is left to the caller, so each test chooses message search or user
	 * search.
	 */
	private Search search(String key) {
		Search s = Robolectric.buildActivity(Search.class).setup().get();
		((EditText) s.findViewById(R.id.edt_search)).setText(key);
		return s;
	}

	@Test
	public void messagesAreFoundLocallyAndTheirRowCommandsWork() throws Exception {
		String bob = TestSupport.token("bob", "bob123");
		// Bob posts three statuses, which are saved for alice; only two of them contain "green",
		// which is why the wait below expects exactly two ids.
		for (String text : new String[] { "green tea at noon", "black coffee", "green apples" }) {
			JsonNode st = TestSupport.post(bob, "statuses/update.json", "status", text);
			WeiboMessages.saveStatusMessage(RuntimeEnvironment.getApplication(), alice,
					CommonUtils.fromJson(st.toString(), Status.class), 105, false);
		}
		Search s = search("green");
		s.findViewById(R.id.btn_search).performClick();
		TestSupport.waitFor(() -> s.messageIds.size() == 2);

		ListView lv = s.listView;
		// Tapping row 0 at (240, 100) selects it and reveals its button panel, which the next
		// lines check and use.
		MessagesOnlineTest.tap(lv, 0, 240, 100);
		View panel = MessagesOnlineTest.row(lv, 0).findViewById(R.id.panel_buttons);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The message's innerId is the value the comment screen and the favourites list are both
		// checked against.
		String innerId = MessageUtil.getMessageById(s, s.messageIds.get(0)).innerId;

		panel.findViewById(R.id.btn_comment).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(CommentsToMessage.class.getName(), next.getComponent().getClassName());
		assertEquals(innerId, next.getStringExtra("extra_msg_id"));

		panel.findViewById(R.id.btn_favorite).performClick();
		// the spinner shows its message only
		assertEquals("[Adding to favourites…]",
				TaskQueueActivityTest.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
		// Favouriting runs in the background, so the test polls the server's favourites list until
		// its single entry appears.
		TestSupport.waitFor(() -> TestSupport.get(alice.accessToken, "favorites.json").size() == 1);
		assertEquals(innerId, TestSupport.get(alice.accessToken, "favorites.json").get(0).get("id").toString());

		panel.findViewById(R.id.btn_repost).performClick();
		next = shadowOf(s).getNextStartedActivity();
		assertEquals(NewMessage.class.getName(), next.getComponent().getClassName());
		// The repost button passes launch mode 3; the Settings recommend row passes 1.
		assertEquals(3, next.getIntExtra("extra_launch_mode", 0));
		panel.findViewById(R.id.btn_share).performClick();
		assertNotNull(s.quickAction);
		s.quickAction.dismiss();

		// the corner of a row opens its sender; a second tap on the selected row opens the pager
		MessagesOnlineTest.tap(lv, 1, 10, 10);
		next = shadowOf(s).getNextStartedActivity();
		assertEquals(UserDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(TestSupport.BOB_UID, next.getStringExtra("ExtraUserId"));
		// Row 0 is still the selected row from the first tap, so this second tap opens the
		// floating toolbar.
		MessagesOnlineTest.tap(lv, 0, 240, 100);
		assertNotNull(s.floatToolbar);
	}

	@Test
	public void usersAreFoundOnlineOrElseInTheCache() {
		Search s = search("bo");
		s.findViewById(R.id.btn_search_user).performClick();
		// User search with the key "bo" must find exactly one user, Bob, on the stub server.
		TestSupport.waitFor(() -> s.users.size() == 1);
		View row = MessagesOnlineTest.row(s.listView, 0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.txt_nickname)).getText().toString());
		s.listView.performItemClick(row, 0, 0);
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(UserDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(TestSupport.BOB_UID, next.getStringExtra("ExtraUserId"));

		// offline the users seen before are searched
		WeiboMessages.fetchProfileById(RuntimeEnvironment.getApplication(), alice, TestSupport.BOB_UID);
		AppStatusUtil.hasNetwork = false;
		Search offline = search("Bob");
		offline.findViewById(R.id.btn_search_user).performClick();
		TestSupport.waitFor(() -> offline.users.size() == 1);
		// The user id is a long while BOB_UID is a string, hence the parse.
		assertEquals(Long.parseLong(TestSupport.BOB_UID), offline.users.get(0).id);
	}

	@Test
	public void anEmptyKeyIsRefused() {
		Search s = search("  ");
		s.findViewById(R.id.btn_search).performClick();
		// The key is only spaces, so the search is refused with a toast at once and nothing needs
		// to be awaited.
		assertEquals(s.getString(R.string.msg_empty_search_key_words), ShadowToast.getTextOfLatestToast());
	}
}
