/*
 * Runs TaskService the way the app starts it. Intents the app passes to startService are taken
 * from the shadow application and delivered to one service instance, and the worker's alarms are
 * fired by moving Robolectric's clock. Tests cover fetching news and notifying, the notification
 * preference, replay of actions queued offline, direct messages, restoring tasks after boot, a
 * refused token and periodic trimming of cached pages. setUp resets static notify times and flags
 * in AppStatusUtil by reflection and starts on Wi-Fi. The private fields workThread and queue are
 * read by reflection to see when the worker is idle and what is queued.
 */
package com.rennozo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.TaskManager;
import com.rennozo.data.Channel;
import com.rennozo.data.UMessage;
import com.rennozo.provider.ChannelManager;
import com.rennozo.receiver.BootCompleteReceiver;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.MessageStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** TaskService, started as the app starts it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {

	Application app;
	ServiceController<TaskService> service;
	/**
	 * Incremented on each startCommand, so every delivered intent gets its own start id, as the
	 * system would give.
	 */
	int startId = 1;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		// These private statics outlive a test; zeroing them keeps an earlier test's times from
		// holding back this test's notifications.
		for (String f : new String[] { "lastMentionNotifyTime", "lastCommentNotifyTime", "lastPrivateNotifyTime",
				"lastFollowerNotifyTime", "lastSpecialNotifyTime" }) {
			Field field = AppStatusUtil.class.getDeclaredField(f);
			field.setAccessible(true);
			field.setLong(null, 0L);
		}
		AppStatusUtil.isAppVisible = false;
		AppStatusUtil.quitMode = 0;
		AppStatusUtil.tasksEnabled = true;
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
	}

	void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected installs a connected network of the given type; disconnected clears the active
		// network, so getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Hands the intents the app sent with startService to the service, creating it on first use. */
	void deliverStartedIntents() {
		Intent intent;
		// Loops until no start is pending, so intents sent while earlier ones are handled are
		// delivered in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The service is created once and then reused, so later intents reach the same
			// instance and its queue.
			if (service == null) {
				service = Robolectric.buildService(TaskService.class).create();
			}
			service.withIntent(intent).startCommand(0, startId++);
		}
	}

	Object workThread() {
		try {
			// A null workThread is taken to mean the worker has finished its run.
			Field f = TaskService.class.getDeclaredField("workThread");
			f.setAccessible(true);
			return f.get(service.get());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the worker run what is due, then moves the clock on and fires the alarm it set. */
	void runTasksFor(Duration d) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// the worker clears itself, then sets the alarm for the next due task
		TestSupport.waitFor(() -> workThread() == null && shadowOf(am).peekNextScheduledAlarm() != null);
		// Moving the clock by d makes the alarm due; its saved intent is then delivered by hand,
		// as the alarm would deliver it, and the wait covers the run that intent starts.
		ShadowSystemClock.advanceBy(d);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, startId++);
		TestSupport.waitFor(() -> workThread() == null);
	}

	List<String> bodies(ArrayList<UMessage> list) {
		List<String> out = new ArrayList<String>();
		// A null list from the store gives an empty list, so contains checks fail rather than
		// throw.
		if (list != null) {
			for (UMessage m : list) {
				out.add(m.body);
			}
		}
		return out;
	}

	List<String> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> out = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Ticker texts are compared; String.valueOf turns a missing ticker into the text null
			// instead of throwing.
			out.add(String.valueOf(n.tickerText));
		}
		return out;
	}

	/**
	 * Builds content on the test server: alice follows bob, bob posts, carol mentions alice, bob
	 * comments on alice's status and alice favourites bob's, so each kind of fetch has something
	 * to bring.
	 */
	void makeContent() {
		String alice = TestSupport.token("alice", "alice123");
		String bob = TestSupport.token("bob", "bob123");
		TestSupport.post(alice, "friendships/create.json", "user_id", TestSupport.BOB_UID);
		JsonNode fromBob = TestSupport.post(bob, "statuses/update.json", "status", "timeline post by bob");
		// from someone alice does not follow, so only the mentions fetch brings it
		TestSupport.post(TestSupport.token("carol", "carol123"), "statuses/update.json", "status", "hello @Alice");
		JsonNode mine = TestSupport.post(alice, "statuses/update.json", "status", "alice says hi");
		// The comment target uses idstr when the response has it and the numeric id otherwise.
		TestSupport.post(bob, "statuses/comment.json", "id", mine.get("idstr") != null ? mine.get("idstr").getTextValue()
				: String.valueOf(mine.get("id").getLongValue()), "comment", "nice one");
		TestSupport.post(alice, "favorites/create.json", "id", String.valueOf(fromBob.get("id").getLongValue()));
	}

	@Test
	public void fetchesTimelineMentionsCommentsFavouritesAndNotifies() throws Exception {
		makeContent();
		TestSupport.signIn(app, "alice", "alice123");
		// Signing in makes the app send the service its start intents; ten minutes of clock lets
		// the worker run and fires its next alarm.
		deliverStartedIntents();
		runTasksFor(Duration.ofMinutes(10));

		List<String> inbox = bodies(MessageStore.getInstance(app).queryInboxMessages(null, null, null, null));
		assertTrue(inbox.toString(), inbox.contains("timeline post by bob"));
		assertTrue(inbox.toString(), inbox.contains("hello @Alice"));
		assertTrue(inbox.toString(), inbox.contains("nice one"));
		assertTrue(MessageStore.getInstance(app).countArchive() > 0);
		// one notification (id 999) whose text lists each kind of news
		String text = notifications().get(notifications().size() - 1);
		assertTrue(text, text.contains("有新提到我的"));
		assertTrue(text, text.contains("有新评论"));

		// a later mention, fetched on mobile data once the five-minute hold is over, keeps the
		// comment news in the text
		TestSupport.post(TestSupport.token("carol", "carol123"), "statuses/update.json", "status", "again @Alice");
		// The connectivity broadcast tells the app that the network is now mobile data.
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Zeroing the mention time again lifts the hold, so the second mention can notify at once.
		Field hold = AppStatusUtil.class.getDeclaredField("lastMentionNotifyTime");
		hold.setAccessible(true);
		hold.setLong(null, 0L);
		runTasksFor(Duration.ofMinutes(10));
		assertTrue(bodies(MessageStore.getInstance(app).queryInboxMessages(null, null, null, null))
				.contains("again @Alice"));
		text = notifications().get(notifications().size() - 1);
		assertTrue(text, text.contains("有新提到我的"));
		assertTrue(text, text.contains("有新评论"));
	}

	@Test
	public void notificationsFollowThePreference() {
		makeContent();
		// Only comments are chosen for notifications, so the text must carry the comment news and
		// not the mention news.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("list_preference_show_notification", "comment_checkbox_preference").commit();
		TestSupport.signIn(app, "alice", "alice123");
		deliverStartedIntents();
		runTasksFor(Duration.ofMinutes(10));
		// The notification may be posted after the worker is done, so the test waits for one to
		// appear.
		TestSupport.waitFor(() -> !notifications().isEmpty());
		String text = notifications().get(notifications().size() - 1);
		assertTrue(text, text.contains("有新评论"));
		assertFalse(text, text.contains("有新提到我的"));
	}

	@Test
	public void offlineActionsAreReplayedWhenTheNetworkComesBack() throws Exception {
		String bob = TestSupport.token("bob", "bob123");
		String alice = TestSupport.token("alice", "alice123");
		String bobStatus = String.valueOf(TestSupport.post(bob, "statuses/update.json", "status", "worth a favourite")
				.get("id").getLongValue());
		String old = String.valueOf(TestSupport.post(alice, "statuses/update.json", "status", "to be deleted")
				.get("id").getLongValue());
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		Channel channel = TestSupport.signIn(app, "alice", "alice123");
		deliverStartedIntents();
		// what the screens queue when a request fails for want of a network (ids of the plain
		// kinds are made from the clock, hence the pauses)
		TaskQueueManager queue = TaskQueueManager.getInstance(app);
		queue.addTaskType3(app, channel._id, "written offline");
		Thread.sleep(5);
		queue.addTaskType7(app, channel._id, bobStatus, "offline comment");
		Thread.sleep(5);
		queue.addTaskType6(app, channel._id, bobStatus, "offline repost");
		Thread.sleep(5);
		queue.addTaskType11(app, channel._id, TestSupport.BOB_UID, "offline letter");
		Thread.sleep(5);
		queue.addTaskType5(app, channel._id, old, "to be deleted");
		queue.addFavoriteTaskType15(app, channel._id, bobStatus, "worth a favourite");
		queue.addFriendshipTaskType13(app, channel._id, "1000000004", "Carol");
		deliverStartedIntents();
		// All seven actions stay queued, since nothing can be sent without a network.
		assertEquals(7, queue.getTaskIds().size());

		// Restoring Wi-Fi and broadcasting the change makes the app start the service again;
		// idling the looper delivers the broadcast before the started intents are collected.
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		deliverStartedIntents();
		// one action is sent per run; a run with actions left is retried 30 s later
		for (int i = 0; i < 10 && !queue.getTaskIds().isEmpty(); i++) {
			runTasksFor(Duration.ofSeconds(31));
		}
		assertTrue(queue.getTaskIds().toString(), queue.getTaskIds().isEmpty());
		// Each action is checked by its effect on the server: the post and repost on the timeline,
		// the deleted status gone, then the comment, the favourite, the follow and the letter in
		// bob's messages.
		String timeline = TestSupport.get(alice, "statuses/user_timeline.json").toString();
		assertTrue(timeline.contains("written offline"));
		assertTrue(timeline.contains("offline repost"));
		assertFalse(timeline.contains("to be deleted"));
		assertTrue(TestSupport.get(alice, "statuses/comments.json?id=" + bobStatus).toString().contains("offline comment"));
		assertTrue(TestSupport.get(alice, "favorites.json").toString().contains("worth a favourite"));
		assertTrue(TestSupport.get(alice, "friends/ids.json").toString().contains("1000000004"));
		assertTrue(TestSupport.get(bob, "direct_messages.json").toString().contains("offline letter"));
	}

	@Test
	public void aReceivedDirectMessageIsFetchedAndNotified() {
		TestSupport.signIn(app, "alice", "alice123");
		TestSupport.post(TestSupport.token("bob", "bob123"), "direct_messages/new.json", "user_id", TestSupport.ALICE_UID,
				"text", "a letter for alice");
		deliverStartedIntents();
		runTasksFor(Duration.ofMinutes(1));
		assertTrue(bodies(MessageStore.getInstance(app).queryInboxMessages(null, null, null, null))
				.contains("a letter for alice"));
		assertTrue(AppStatusUtil.hasPrivateMsg(app));
		ShadowLooper.idleMainLooper();
		assertTrue(notifications().toString(), notifications().get(notifications().size() - 1).contains("有新私信"));
		// the notification opens the main screen on the private-message folder
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's saved intent is used to open the main screen, which must then
		// show folder type 11.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		com.rennozo.Messages messages = Robolectric.buildActivity(com.rennozo.Messages.class, open).setup().get();
		assertEquals(11, messages.currentFolder.type);
	}

	@SuppressWarnings("unchecked")
	Vector<QueuedTask> queue() {
		try {
			Field f = TaskService.class.getDeclaredField("queue");
			f.setAccessible(true);
			return (Vector<QueuedTask>) f.get(service.get());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void afterBootTheServiceRestoresAndRunsItsTasks() {
		TestSupport.post(TestSupport.token("alice", "alice123"), "statuses/update.json", "status", "before boot");
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		TestSupport.signIn(app, "alice", "alice123");
		deliverStartedIntents();
		// timeline, received and sent letters, mentions, comments, favourites, friends and profile
		assertEquals(8, queue().size());
		// Destroying the service and dropping the controller mimic the process ending; the next
		// delivery creates a fresh instance.
		service.destroy();
		service = null;

		// the device restarts: a new process, the boot broadcast
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		// The boot receiver starts the service again, and the restored queue must once more hold
		// all eight tasks.
		new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		deliverStartedIntents();
		assertEquals(8, queue().size());
		runTasksFor(Duration.ofMinutes(10));
		assertTrue(bodies(MessageStore.getInstance(app).queryInboxMessages(null, null, null, null)).contains("before boot"));
	}

	@Test
	public void aRefusedTokenCancelsTheAccountsTasksAndNotifies() {
		TestSupport.post(TestSupport.token("alice", "alice123"), "statuses/update.json", "status", "before");
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
		Channel channel = TestSupport.signIn(app, "alice", "alice123");
		// A token the server refuses is saved to the account while offline, so no task has used it
		// yet.
		channel.accessToken = "revoked";
		ChannelManager.saveChannel(app, channel);
		deliverStartedIntents();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		// updateNetworkState makes the service see the restored network, and the DELAYED action
		// then starts a worker run at once instead of waiting for an alarm.
		service.get().updateNetworkState();
		service.withIntent(new Intent(app, TaskService.class).setAction("com.rennozo.DELAYED")).startCommand(0, startId++);
		TestSupport.waitFor(() -> workThread() == null);
		ShadowLooper.idleMainLooper();
		// The expected notification text is the account name followed by a fixed suffix.
		assertTrue(notifications().toString(), notifications().contains(channel.account + "授权失败"));
		// the receiver asked the service to drop the account's tasks
		deliverStartedIntents();
		assertEquals(0, queue().size());
	}

	@Test
	public void periodicTrimmingRuns() throws Exception {
		Channel alice = TestSupport.signIn(app, "alice", "alice123");
		// two pages saved as a status link saves them, under yyyyMMdd/<uuid prefix>/<uuid>.html
		String oldUrl = TestSupport.startStub() + "oauth2/authorize?client_id=1";
		String recentUrl = TestSupport.startStub() + "oauth2/authorize?client_id=2";
		assertTrue(ResourceDownloader.downloadHtml(app, alice, oldUrl, false) > 0);
		assertTrue(ResourceDownloader.downloadHtml(app, alice, recentUrl, false) > 0);
		File old = new File(ImageUtils.htmlDirPath, CacheStore.getInstance(app).getHtml(oldUrl).fileName);
		File recent = new File(ImageUtils.htmlDirPath, CacheStore.getInstance(app).getHtml(recentUrl).fileName);
		// Backdating one file by 48 hours makes it old enough to be trimmed, while the other stays
		// recent.
		old.setLastModified(System.currentTimeMillis() - 48 * 3600 * 1000L);
		// the main screen asks the service to check its queue when it opens
		TaskManager.requestQueueCheck(app);
		deliverStartedIntents();
		// Called again to pick up starts sent after the first drain returned.
		deliverStartedIntents();
		assertTrue(queue().size() >= 9);
		// Thirty-one minutes of clock lets the trimming task become due.
		runTasksFor(Duration.ofMinutes(31));
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertEquals(null, ResourceDownloader.getLocalHtmlByUrl(app, oldUrl));
		// The recent page still reads back from disk; its text is the test server's sign-in page.
		assertTrue(ResourceDownloader.getLocalHtmlByUrl(app, recentUrl).contains("Sign in"));
	}

	@Test
	public void aRefusedTokenOnTheMainScreenLeadsToLogin() {
		Channel channel = TestSupport.signIn(app, "alice", "alice123");
		Intent intent = new Intent(app, com.rennozo.Messages.class);
		intent.putExtra("extra_notice_type", 401);
		intent.putExtra("extra_name", "All accounts");
		intent.putExtra("extra_target_id", "");
		com.rennozo.Messages messages = Robolectric.buildActivity(com.rennozo.Messages.class, intent).setup().get();
		// Broadcasts an OAuth error for the account while the main screen is open.
		AppStatusUtil.broadcastOAuthError(app, channel._id);
		ShadowLooper.idleMainLooper();
		Intent next;
		// Skips any other started activities until the Login screen is found or none are left.
		do {
			next = shadowOf(messages).getNextStartedActivity();
		} while (next != null && !com.rennozo.Login.class.getName().equals(next.getComponent().getClassName()));
		assertTrue(next != null);
		assertTrue(messages.isFinishing());
	}
}
