/*
 * Without any stored account, Welcome shows the version and the default hint, then starts Login
 * and finishes; Login offers both sign-in and register. No stub server is needed, so setUp only
 * clears caches.
 */
package com.rennozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
	}

	@Test
	public void withoutAccountWelcomeHandsOnToLogin() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertEquals("V1.0.1", ((TextView) welcome.findViewById(R.id.txt_version)).getText().toString());

		// 20 ms is enough for the hint to be set; the hand-on to Login comes later.
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(welcome.getString(R.string.str_welcome_hint),
				((TextView) welcome.findViewById(R.id.txt_welcome_hint)).getText().toString());

		// Another second of main-looper time lets the delayed start of Login run.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// Login is built from Welcome's own intent.
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_register).getVisibility());
	}

}
