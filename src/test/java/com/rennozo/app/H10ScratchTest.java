package com.rennozo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennozo.TestSupport;
import com.rennozo.data.Channel;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H10ScratchTest {
	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append("[").append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}
	static void shot(Activity a, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = a.getWindow().getDecorView();
		StringBuilder sb = new StringBuilder();
		texts(root, sb);
		System.out.println("SCREEN " + name + ": " + sb);
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream("/tmp/h10shots/" + name + ".png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test
	public void screens() throws Exception {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		Channel alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
		TestSupport.signIn(RuntimeEnvironment.getApplication(), "bob", "bob123");
		Channels c = Robolectric.buildActivity(Channels.class).setup().get();
		TestSupport.waitFor(() -> c.channelAdapter.getCount() == 2);
		shot(c, "channels");
		shot(Robolectric.buildActivity(Settings.class).setup().get(), "settings");
		shot(Robolectric.buildActivity(SystemSettings.class).setup().get(), "systemsettings");
		shot(Robolectric.buildActivity(ChannelsEdit.class, new Intent(RuntimeEnvironment.getApplication(), ChannelsEdit.class).putExtra("extra_channel_id", alice._id)).setup().get(), "channelsedit");
		shot(Robolectric.buildActivity(Privacy.class).setup().get(), "privacy");
		shot(Robolectric.buildActivity(ChangeFileSavePath.class).setup().get(), "savepath");
	}
}
