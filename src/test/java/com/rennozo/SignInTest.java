/*
 * Signs in through Login's button and the OAuth dialog against the stub API server, whose
 * authorize page signInPage fills in before redirectDialog passes the redirect to the dialog's web
 * view. Each test checks the stored current account, the next screen started or the refusal toast;
 * the last also shows a refused token being cleared and replaced.
 */
package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rennozo.business.AppStatusUtil;
import com.rennozo.business.CurrentUserUtil;
import com.rennozo.data.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
		// resetStub starts the stub servers on first use and keeps only their accounts, so no
		// token issued in an earlier test is still accepted.
		TestSupport.resetStub();
	}

	@Test
	public void primaryButtonSignsInStoresAccountFollowsAndOpensMessages() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();

		// the user fills in the stand-in's sign-in page; the web view is handed its redirect
		TestSupport.redirectDialog(TestSupport.signInPage("alice", "alice123"));

		Channel current = CurrentUserUtil.getCurrentUser(login);
		// The channel id is "swc_" plus the server's user id, here swc_1000000002.
		assertEquals("swc_" + TestSupport.ALICE_UID, current._id);
		assertEquals("Alice", current.profile.screen_name);
		assertTrue(current.accessToken.length() > 0);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Messages.class.getName(), next.getComponent().getClassName());

		// FollowOfficialTask follows the app's own account in the background
		String token = current.accessToken;
		// Following runs in the background, so waitFor idles the main looper every 20 ms, for at
		// most 10 s, until the friend list holds exactly one id.
		TestSupport.waitFor(() -> TestSupport.get(token, "friends/ids.json").get("ids").size() == 1);
		assertEquals(TestSupport.OFFICIAL_UID,
				TestSupport.get(token, "friends/ids.json").get("ids").get(0).asText());
	}

	@Test
	public void refusedSignInShowsTheErrorAndStoresNothing() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();

		TestSupport.redirectDialog(TestSupport.signInPage("alice", "wrong"));

		assertEquals("Auth exception : 21302:wrong account or password", ShadowToast.getTextOfLatestToast());
		assertNull(CurrentUserUtil.getCurrentUser(login));
		// A refused password stores no account and starts no screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signingInAgainAfterARefusedTokenRenewsIt() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.redirectDialog(TestSupport.signInPage("bob", "bob123"));
		AppStatusUtil.hasNetwork = true;
		Messages messages = MessagesTest.open(MessagesTest.allChannels(), 0);

		// the stand-in forgets bob's token: the next refresh is refused, the token cleared, and
		// Messages hands on to Login
		TestSupport.resetStub();
		MessagesTest.tapRow(messages, 0);
		TestSupport.waitFor(messages::isFinishing);
		// The channel stays stored; only its token is cleared.
		assertNull(CurrentUserUtil.getCurrentUser(login).accessToken);

		Login again = Robolectric.buildActivity(Login.class).setup().get();
		again.findViewById(R.id.btn_login).performClick();
		TestSupport.redirectDialog(TestSupport.signInPage("bob", "bob123"));
		String renewed = CurrentUserUtil.getCurrentUser(again).accessToken;
		TestSupport.post(renewed, "statuses/update.json", "status", "back again");
		Messages shown = MessagesTest.open(MessagesTest.allChannels(), 1);
		// The status was posted with the renewed token, so the server accepted it; it is the only
		// one since the reset.
		assertEquals("[back again]", MessagesTest.rowTexts(shown).toString());
		assertEquals(renewed, CurrentUserUtil.getCurrentUser(again).accessToken);
	}
}
