/*
 * Robolectric test of the ShowImage activity. It downloads a picture from the stub server, zooms
 * it with the zoom controls and with a two-finger pinch, switches full screen on and off, saves
 * the picture, and reopens it from the cache. The pinch helper builds raw multi-touch
 * MotionEvents. imageWidth reads the width of the bitmap the ImageView shows, so zoom is measured
 * by how wide the displayed bitmap becomes. setUp resets the stub, turns the network on and signs
 * alice in, and the intent carries alice's channel id.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rennozo.MessagesOnlineTest;
import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.util.CommonUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {

	private Channel alice;

	@Before
	public void setUp() {
		TestSupport.resetStub();
		AppStatusUtil.hasNetwork = true;
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
	}

	/**
	 * Measures the displayed bitmap rather than the view, since zooming shows up as a rescaled
	 * bitmap of a new width.
	 */
	private static int imageWidth(ShowImage s) {
		ImageView img = (ImageView) s.findViewById(R.id.img_show_image);
		return ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth();
	}

	/** Two fingers moving apart from (fromGap) to (toGap) pixels. */
	private static void pinch(View v, float fromGap, float toGap) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		// Five steps: first finger down, second finger down, two moves, second finger up. With 100
		// and 300 the fingers sit at x 150 and 250, then 100 and 300, then 50 and 350, always
		// centred on x 200.
		float[][] gaps = { { fromGap }, { fromGap }, { (fromGap + toGap) / 2 }, { toGap }, { toGap } };
		// Pointer index 1 is shifted into the action, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = 200 - gaps[i][0] / 2;
			coords[1].x = 200 + gaps[i][0] / 2;
			coords[0].y = coords[1].y = 200;
			// Only the first DOWN carries one pointer; every later event carries both, including
			// the POINTER_UP that lifts the second finger.
			int count = i == 0 ? 1 : 2;
			// All events share one down time and are spaced 20 ms apart, so they form a single
			// gesture.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void downloadsZoomsGoesFullScreenAndSaves() {
		// The picture URL points at bob's avatar on the running stub server.
		String url = TestSupport.startStub() + "avatar/" + TestSupport.BOB_UID + ".png";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowImage.class);
		i.putExtra("extra_url_origin", url);
		i.putExtra("extra_channel_id", alice._id);
		ShowImage s = Robolectric.buildActivity(ShowImage.class, i).setup().get();
		// The bitmap loads in the background; once it is set, the progress view must already be
		// gone.
		TestSupport.waitFor(() -> s.bitmap != null);
		assertEquals(View.GONE, s.findViewById(R.id.progress).getVisibility());
		int width = s.bitmap.getWidth();

		// a touch shows the zoom controls; zoom in rescales the picture
		View img = s.findViewById(R.id.img_show_image);
		long t = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, s.zoomControls.getVisibility());
		s.zoomControls.getChildAt(1).performClick();
		// One press of the zoom-in control scales by 1.25, so a width of 100 becomes 125.
		assertEquals(Math.round(width * 1.25f), imageWidth(s));

		// pinching the picture apart scales it up
		pinch(s.findViewById(R.id.scroll_hv), 100, 300);
		assertTrue(imageWidth(s) > Math.round(width * 1.25f));

		// The right title button hides the title panel for full screen; back shows the panel again
		// instead of leaving the activity.
		s.findViewById(R.id.title_bar_right_button).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.panel_title).getVisibility());
		s.onBackPressed();
		assertEquals(View.VISIBLE, s.findViewById(R.id.panel_title).getVisibility());

		s.findViewById(R.id.title_bar_left_button).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(s.getString(R.string.msg_large_image_saved_ok), ShadowToast.getTextOfLatestToast());
		// The picture is saved in the configured save folder under the file name from its URL.
		File saved = new File(CommonUtils.getSaveFilePath(s), TestSupport.BOB_UID + ".png");
		assertTrue(saved.length() > 0);

		// opened again, the picture comes from the cache at once
		ShowImage again = Robolectric.buildActivity(ShowImage.class, i).setup().get();
		assertNotNull(again.bitmap);
		assertEquals(View.GONE, again.findViewById(R.id.progress).getVisibility());
	}
}
