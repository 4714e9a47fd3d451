/*
 * Drives the task queue screen under Robolectric against the test API server. A signed-in account
 * gets two queued tasks, a post and a favourite. The test then toggles pause on the post row,
 * resumes it through the dialog's cancel and ok buttons, deletes the favourite through its
 * confirmation dialog and closes the screen. Rows are found by their content text because their
 * order in the list is not fixed. Queue state is read back through TaskQueueManager after each
 * click. The fields app and list are shared with the helpers, and list must be set before row is
 * called.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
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
import org.robolectric.shadows.ShadowLooper;

/** The task queue screen: queued offline actions paused, resumed, sent again and deleted. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueActivityTest {

	Application app;
	ListView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Wipes stored app state and the test server's data, so counts such as the two queued
		// tasks below start from nothing.
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		// The flag is static, so it is set again before each test rather than left at whatever an
		// earlier test chose.
		AppStatusUtil.hasNetwork = true; // the network is up
	}

	/**
	 * populateItems makes the ListView create child views for its adapter, which Robolectric does
	 * not do without a layout pass; it runs before each getChildAt so the index matches an adapter
	 * position.
	 */
	View row(int i) {
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	/** The texts a user sees in a view tree: shown, non-empty text views, in layout order. */
	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// An invisible or gone view hides its whole subtree, so nothing below it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Empty text views are skipped, so a blank label adds no empty entry to the list that is
		// compared.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Children are visited depth-first in index order, which yields the title, message, then
		// buttons order asserted below.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Idles the looper first so the dialog posted by the last click exists, clicks the given
	 * button on the newest dialog, then idles again so the click's handler has run before the
	 * caller asserts.
	 */
	void answerDialog(int button) {
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pauseResumeRetryAndDelete() throws Exception {
		Channel channel = TestSupport.signIn(app, "alice", "alice123");
		// Bob's status gives the favourite task a real status id on the test server to act on.
		long bobStatus = TestSupport.post(TestSupport.token("bob", "bob123"), "statuses/update.json", "status", "by bob")
				.get("id").getLongValue();
		// Both tasks are queued before the screen opens, so its list loads them during setup.
		TaskQueueManager queue = TaskQueueManager.getInstance(app);
		queue.addTaskType3(app, channel._id, "queued post");
		queue.addFavoriteTaskType15(app, channel._id, String.valueOf(bobStatus), "by bob");

		ActivityController<TaskQueueActivity> screen = Robolectric.buildActivity(TaskQueueActivity.class).setup();
		TaskQueueActivity activity = screen.get();
		list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View post = null;
		View favourite = null;
		// Each row is sorted into post or favourite by its content text, since the queue decides
		// the row order.
		for (int i = 0; i < 2; i++) {
			if ("queued post".contentEquals(text(row(i), R.id.txt_content).getText())) {
				post = row(i);
			} else {
				favourite = row(i);
			}
		}
		assertEquals("Post", text(post, R.id.txt_type).getText().toString());
		assertEquals("Favourite", text(favourite, R.id.txt_type).getText().toString());
		// The favourite's id is built as channel id plus _favorite_ plus status id; the post's id
		// cannot be predicted, so it is taken as whichever of the two ids is not the favourite's.
		String favouriteId = channel._id + "_favorite_" + bobStatus;
		String postId = queue.getTaskIds().get(queue.getTaskIds().get(0).equals(favouriteId) ? 1 : 0);

		// pause: the task leaves the replay queue
		TextView launch = text(post, R.id.btn_launch);
		// The launch button's label flips between its pause and resume texts, and a pause is
		// stored as pause = 1 on the task item.
		assertEquals("暂停", launch.getText().toString());
		launch.performClick();
		assertEquals("恢复", launch.getText().toString());
		assertEquals(1, queue.getTaskItem(postId).pause);

		// resume without sending now
		launch.performClick();
		// Cancel in the resume dialog only clears pause back to 0.
		answerDialog(R.id.button_cancel);
		assertEquals("暂停", launch.getText().toString());
		assertEquals(0, queue.getTaskItem(postId).pause);

		// pause, then resume and send at once: it reaches the stand-in and leaves the queue
		launch.performClick();
		launch.performClick();
		answerDialog(R.id.button_ok);
		final View ok = post.findViewById(R.id.launch_ok);
		// Sending runs off the main thread, so the test polls until the row's launch_ok mark
		// becomes visible.
		TestSupport.waitFor(() -> ok.getVisibility() == View.VISIBLE);
		assertEquals(favouriteId, queue.getTaskIds().get(0));
		assertEquals(1, queue.getTaskIds().size());
		// The post is read back from alice's timeline on the test server to prove it was
		// delivered.
		assertTrue(TestSupport.get(TestSupport.token("alice", "alice123"), "statuses/user_timeline.json").toString()
				.contains("queued post"));

		// delete the other task: the confirmation shows its title, question and two labelled buttons
		favourite.findViewById(R.id.btn_cancel).performClick();
		ShadowLooper.idleMainLooper();
		// Expected in layout order: the dialog title, the question, then the ok and cancel labels.
		assertEquals("[系统提示:, 是否要删除该任务?, OK, Cancel]",
				visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
		answerDialog(R.id.button_ok);
		assertEquals(0, queue.getTaskIds().size());
		// the row of the sent task stays on screen with its success mark
		assertEquals(1, list.getAdapter().getCount());

		// closing the screen stops its image loader
		assertTrue(TestSupport.loaderRunning(activity, "imageLoader"));
		// Taking the activity through pause, stop and destroy must stop the loader that
		// loaderRunning finds under the name imageLoader.
		screen.pause().stop().destroy();
		assertFalse(TestSupport.loaderRunning(activity, "imageLoader"));
	}
}
