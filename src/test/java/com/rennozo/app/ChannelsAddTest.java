/*
 * Adds an account on ChannelsAdd by typing an account and password and pressing the title bar's
 * right button. Success finishes the screen with result code 99 and stores the channel with its
 * profile and a password encrypted under the account name. A refused password leaves the screen
 * open with a toast and stores nothing.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelsAddTest {

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
	}

	@Test
	public void addsASecondAccountByAccountAndPassword() {
		// alice is signed in first, so bob becomes a second account.
		TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		ChannelsAdd add = Robolectric.buildActivity(ChannelsAdd.class).setup().get();
		submit(add, "bob", "bob123");

		// Adding runs in the background; waitFor idles the looper until the screen finishes.
		TestSupport.waitFor(add::isFinishing);
		assertEquals(99, shadowOf(add).getResultCode());
		Channel bob = ChannelManager.getChannelById(add, "swc_" + TestSupport.BOB_UID);
		assertEquals("bob", bob.account);
		assertEquals("Bob", bob.profile.screen_name);
		assertEquals("bob123", CommonUtils.decryptAes("bob", bob.password));
		// the stored password signs the account in when it is first used
		assertEquals("Bob", WeiboMessages.loadCurrentProfile(add, bob).screen_name);
		assertNotNull(bob.accessToken);
	}

	@Test
	public void wrongPasswordIsRefused() {
		ChannelsAdd add = Robolectric.buildActivity(ChannelsAdd.class).setup().get();
		submit(add, "bob", "nope");

		// The toast comes from the background task, so the test waits for it before reading it.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertNull(ChannelManager.getChannelById(add, "swc_" + TestSupport.BOB_UID));
	}

	/**
	 * Fills both fields and presses the title bar's right button, which submits them.
	 */
	private static void submit(ChannelsAdd add, String account, String password) {
		((EditText) add.findViewById(R.id.edt_account)).setText(account);
		((EditText) add.findViewById(R.id.edt_password)).setText(password);
		add.findViewById(R.id.title_bar_right_button).performClick();
	}
}
