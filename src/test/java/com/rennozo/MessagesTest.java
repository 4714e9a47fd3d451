package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.followings.MessageListFragment;
import com.rennozo.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Channel alice;

	@Before
	public void setUp() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		AppStatusUtil.isInBackground = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
	}

	private static Intent allChannels() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Messages.class);
		intent.putExtra("extra_notice_type", 401);
		intent.putExtra("extra_name", "All accounts");
		intent.putExtra("extra_target_id", "");
		return intent;
	}

	@Test
	public void opensOnTheInboxWithTheStandInStatuses() {
		String bob = TestSupport.token("bob", "bob123");
		TestSupport.post(bob, "statuses/update.json", "status", "hello from bob");
		TestSupport.post(alice.accessToken, "friendships/create.json", "user_id", TestSupport.BOB_UID);

		System.out.println("TL=" + TestSupport.get(alice.accessToken, "statuses/friends_timeline.json"));
		ActivityController<Messages> c = Robolectric.buildActivity(Messages.class, allChannels()).setup();
		Messages messages = c.get();
		try { Thread.sleep(3000); } catch (Exception e) {} org.robolectric.shadows.ShadowLooper.idleMainLooper();

		MessageListFragment list = messages.launchNotices();
		ListView lv = list.getListView();
		System.out.println("rows=" + lv.getAdapter().getCount());
	}
}
