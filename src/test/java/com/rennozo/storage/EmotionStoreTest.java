/*
 * Checks under Robolectric that the emotion store loads its hot emotions from the bundled data.
 * There is one emotion for each name in the normal_emotions string array, the first in the same
 * order, and the full list is the same size. Each hot emotion's url must yield an image.
 */
package com.rennozo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.rennozo.channel.weibo.Emotion;
import com.rennozo.util.ImageUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped emotion database feeds the compose screens' emotion grid. */
@RunWith(RobolectricTestRunner.class)
public class EmotionStoreTest {

	@Before
	public void setUp() throws Exception {
		// the store keeps its instance and lists for the life of the process
		for (String name : new String[] { "instance", "hotEmotions", "allEmotions" }) {
			// Reflection reaches the private statics, and a null target works because they are
			// static. Without the reset, a store built by an earlier test in the process would be
			// reused.
			Field f = EmotionStore.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	public void hotEmotionsComeFromTheShippedDatabaseWithTheirImages() {
		Application app = RuntimeEnvironment.getApplication();
		EmotionStore store = EmotionStore.getInstance(app);
		ArrayList<Emotion> hot = store.getHotEmotions(app);
		String[] names = app.getResources().getStringArray(com.rennozo.R.array.normal_emotions);
		assertEquals(names.length, hot.size());
		assertEquals(names[0], hot.get(0).phrase);
		assertEquals(names.length, store.getEmotionList().size());
		for (Emotion e : hot) {
			assertNotNull(e.phrase, ImageUtils.loadEmotion(app, e.url));
		}
	}
}
