/*
 * Drives the CommentsToMessage screen under Robolectric against the test API server. setUp signs
 * alice in and has bob post one status. open() launches the screen on that status for alice's
 * channel, and each test seeds comments through TestSupport before calling it. The paging test
 * saves instance state and rebuilds the activity from the same intent to check that the loaded
 * comments and the next page survive a rotation. The other test checks that the per-row reply
 * button replies to other users' comments and deletes alice's own.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rennozo.MessagesOnlineTest;
import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsToMessageTest {

	private Channel alice;
	private String statusId;

	@Before
	public void setUp() {
		TestSupport.resetStub();
		// The network flag is a static field, set here so the screens treat the device as online
		// before anything loads.
		AppStatusUtil.hasNetwork = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		String bob = TestSupport.token("bob", "bob123");
		// statusId is the text form of the id in bob's JSON reply; both the intent extras and the
		// comment posts use it.
		statusId = TestSupport.post(bob, "statuses/update.json", "status", "comment on me").get("id").toString();
	}

	/**
	 * Holds the last opened activity so pagesOfTwentyAndMore can save its state and reuse its
	 * intent.
	 */
	private ActivityController<CommentsToMessage> controller;

	private CommentsToMessage open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsToMessage.class);
		i.putExtra("extra_msg_id", statusId);
		i.putExtra("ExtraChannelId", alice._id);
		controller = Robolectric.buildActivity(CommentsToMessage.class, i).setup();
		return controller.get();
	}

	@Test
	public void pagesOfTwentyAndMore() {
		// 21 comments is one more than a page of 20, so the second page holds exactly one.
		for (int i = 1; i <= 21; i++) {
			TestSupport.post(alice.accessToken, "statuses/comment.json", "id", statusId, "comment", "c" + i);
		}
		CommentsToMessage first = open();
		TestSupport.waitFor(() -> first.comments.size() == 20);
		// turned, the screen keeps its comments and goes on from the next page
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		CommentsToMessage c = Robolectric.buildActivity(CommentsToMessage.class, controller.getIntent())
				.setup(state).get();
		assertEquals(20, c.comments.size());
		// Row 20 lies past the 20 loaded comments, so it is the footer that loads more.
		View footer = MessagesOnlineTest.row(c.listView, 20);
		assertEquals(View.VISIBLE, footer.getVisibility());

		// Worked case: the footer tap fetches page two, bringing the count to 21; the footer then
		// sits at row 21, and tapping it finds nothing more, so it only shows the all-comments
		// toast and leaves the count at 21.
		c.listView.performItemClick(footer, 20, 0);
		TestSupport.waitFor(() -> c.comments.size() == 21);
		c.listView.performItemClick(MessagesOnlineTest.row(c.listView, 21), 21, 0);
		TestSupport.waitFor(() -> c.getString(R.string.msg_all_comment).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, c.comments.size());

		// the title button writes a new comment on the status
		c.findViewById(R.id.title_bar_right_button).performClick();
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(CommentMessage.class.getName(), next.getComponent().getClassName());
		assertEquals(statusId, next.getStringExtra("extra_msg_id"));
	}

	@Test
	public void repliesToOthersAndDeletesOwnComments() {
		String carol = TestSupport.token("carol", "carol123");
		TestSupport.post(carol, "statuses/comment.json", "id", statusId, "comment", "from carol");
		TestSupport.post(alice.accessToken, "statuses/comment.json", "id", statusId, "comment", "from alice");
		CommentsToMessage c = open();
		TestSupport.waitFor(() -> c.comments.size() == 2);

		// Rows come newest first: row 0 is alice's later comment and row 1 is carol's.
		View aliceRow = MessagesOnlineTest.row(c.listView, 0);
		assertEquals("@Alice", ((TextView) aliceRow.findViewById(R.id.txt_username)).getText().toString());
		View carolRow = MessagesOnlineTest.row(c.listView, 1);
		// On another user's comment the button opens the composer in mode 2, carrying that
		// comment's id.
		carolRow.findViewById(R.id.img_commentsreply).performClick();
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(CommentMessage.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("ExtraMode", 0));
		assertEquals(String.valueOf(c.comments.get(1).id), next.getStringExtra("ExtraCommentId"));

		// On alice's own comment the same button deletes it at once, both from the list and on the
		// server, without opening anything.
		aliceRow.findViewById(R.id.img_commentsreply).performClick();
		assertEquals(1, c.comments.size());
		assertEquals(1, TestSupport.get(alice.accessToken, "statuses/comments.json?id=" + statusId).size());
	}
}
