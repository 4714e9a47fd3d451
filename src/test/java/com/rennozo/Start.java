/*
 * Starts at Welcome and follows at most three screens, building each from the intent the previous
 * one started. Each screen gets 1.5 s of main-looper time so that delayed hand-ons run, and show
 * then prints its texts and draws it to a PNG. Native graphics mode makes View.draw paint real
 * pixels into the bitmap.
 */
package com.rennozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the start (README): starts the API stand-in, runs the launcher activity
 * under Robolectric and follows each screen it hands on to, printing the activity and its
 * visible texts and saving a screenshot under target/start/ (cleared first).
 * -Dstart.account=name:password signs that stand-in account in first, so that Welcome opens
 * Messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// listFiles gives null when target/start does not exist yet, which the loop guard allows.
		File[] old = new File("target/start").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		System.out.println("API stand-in at " + TestSupport.startStub());
		String account = System.getProperty("start.account");
		if (account != null && account.contains(":")) {
			// A limit of 2 keeps colons in the password: "bob:a:b" gives bob and a:b.
			String[] pair = account.split(":", 2);
			TestSupport.signIn(org.robolectric.RuntimeEnvironment.getApplication(), pair[0], pair[1]);
		}
		Intent next = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Welcome.class);
		for (int step = 0; next != null && step < 3; step++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next
					.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, next).setup().get();
			ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
			show(step, activity);
			next = shadowOf(activity).getNextStartedActivity();
			// Started intents without a component name no class, so they are skipped until one has
			// a component or none is left.
			while (next != null && next.getComponent() == null) {
				next = shadowOf(activity).getNextStartedActivity();
			}
		}
	}

	private static void show(int step, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		printTexts(root);
		// Before layout the decor view may be 0 by 0, which createBitmap refuses; 1 by 1 is the
		// smallest size allowed.
		int width = Math.max(root.getWidth(), 1);
		int height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/start");
		dir.mkdirs();
		// The step prefix keeps the files in visit order, e.g. 0-Welcome.png.
		File file = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless; the quality argument has no effect on it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screenshot " + file.getPath());
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

}
