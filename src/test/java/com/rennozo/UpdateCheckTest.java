/*
 * Sets remote config values through setConfigParams and checks the screens that read them:
 * Welcome's hint, and the too-old toast and update dialog that Messages shows once min_ver is set.
 */
package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.umeng.b.b;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The remote values come through the update SDK's stand-in: the welcome hint, and min_ver, which
 * makes Messages check for an update at once, on any network.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
	}

	@After
	public void tearDown() {
		// Every key the tests set goes back to null, and update-only-wifi back to true, after each
		// test.
		for (String key : new String[] { "min_ver", "version_code", "version", "str_welcome" }) {
			b.setConfigParams(key, null);
		}
		b.setUpdateOnlyWifi(true);
	}

	@Test
	public void welcomeShowsTheRemoteHint() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof RennozoApp);
		b.setConfigParams("str_welcome", "Hello from the server");
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// The hint is checked only after 20 ms of main-looper time have run.
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("Hello from the server",
				((android.widget.TextView) welcome.findViewById(R.id.txt_welcome_hint)).getText().toString());
	}

	@Test
	public void tooOldABuildChecksForTheUpdateAtOnce() {
		// alice is stored as the current account first, so Messages has an account to open with.
		TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		b.setConfigParams("min_ver", "5");
		b.setConfigParams("version_code", "5");
		b.setConfigParams("version", "5.0");
		Robolectric.buildActivity(Messages.class, MessagesTest.allChannels()).setup();
		assertTrue(ShadowToast.showedToast("当前版本太旧，请立即更新！"));
		// Idling lets the dialog be shown after the toast.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog's title is the version value set above, 5.0.
		assertEquals("5.0", shadowOf(dialog).getTitle().toString());
	}
}
