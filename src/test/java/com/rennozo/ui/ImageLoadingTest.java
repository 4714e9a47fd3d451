/*
 * Tests the image path from end to end against the local test server. A status with a picture is
 * uploaded through WeiboMessages, the picture URL the server lists is fetched, and the result is
 * checked in the cache and on screen. One test drives ResourceLoader to put a PNG thumbnail into
 * CacheStore and onto an ImageView. The other downloads a three-frame GIF with ResourceDownloader
 * and draws two successive frames from CustomGifView. Each test starts from cleared caches, a
 * reset server and a fresh sign-in as alice.
 */
package com.rennozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.data.Channel;
import com.rennozo.storage.CacheStore;
import com.rennozo.util.GifHelperTest;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.ResourceDownloader;
import com.rennozo.util.ResourceLoader;
import com.rennozo.util.WeiboMessages;

import java.io.File;
import java.io.FileOutputStream;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Pictures of statuses downloaded from the stand-in into the image cache, shown, and a GIF animated. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {

	Application app;
	Channel channel;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		channel = TestSupport.signIn(app, "alice", "alice123");
	}

	/** Posts a status with a picture through the app and returns the status the stand-in lists. */
	JsonNode postPicture(byte[] data, String name) throws Exception {
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		assertEquals(Boolean.TRUE, WeiboMessages.uploadStatus(app, channel, "with a picture", file));
		// The newest status is first in alice's own timeline, so get(0) is the one just posted,
		// read as raw JSON so the picture URLs the server assigned are at hand.
		return TestSupport.get(TestSupport.token("alice", "alice123"), "statuses/user_timeline.json").get(0);
	}

	@Test
	public void thumbnailIsDownloadedIntoTheCacheAndShown() throws Exception {
		Bitmap red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		String url = postPicture(png.toByteArray(), "red.png").get("thumbnail_pic").getTextValue();
		// The cache has no entry before loading, so the entry found afterwards can only come from
		// this download.
		assertNull(CacheStore.getInstance(app).getImage(url));

		// The flag is a static field, so it stays set for any later test in the same process.
		AppStatusUtil.autoLoadImages = true;
		ResourceLoader loader = new ResourceLoader(app, true, false, false, false);
		final ImageView view = new ImageView(app);
		view.setTag(url);
		loader.addImageTask(channel, url, 1, view, ImageUtils.imageSetter);
		// The drawable arrives asynchronously, so the test polls until the image setter has run
		// before stopping the loader.
		TestSupport.waitFor(() -> view.getDrawable() != null);
		loader.cancel();

		String file = CacheStore.getInstance(app).getImage(url);
		assertNotNull(file);
		// The cache maps the URL to a file name relative to ImageUtils.cachePath, and a non-empty
		// file there shows the bytes were written.
		assertTrue(new File(ImageUtils.cachePath + file).length() > 0);
		Bitmap shown = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		view.getDrawable().setBounds(0, 0, 30, 20);
		view.getDrawable().draw(new Canvas(shown));
		// The drawable is drawn into a 30x20 bitmap, the size of the upload, and the centre
		// (15,10) is sampled. This checks that the shown pixels are the uploaded red, not merely
		// that some drawable exists.
		assertEquals(Color.RED, shown.getPixel(15, 10));
	}

	@Test
	public void gifIsDecodedAndAnimatedInCustomGifView() throws Exception {
		String url = postPicture(GifHelperTest.makeGif(), "anim.gif").get("bmiddle_pic").getTextValue();
		// The GIF is fetched directly first, with a positive return taken as success, so the view
		// is handed a URL whose image has already been downloaded.
		assertTrue(ResourceDownloader.downloadImage(app, channel, url, 1, false) > 0);

		Activity activity = Robolectric.setupActivity(Activity.class);
		CustomGifView view = new CustomGifView(activity);
		ProgressBar progress = new ProgressBar(activity);
		activity.setContentView(view);
		view.init(url, progress);
		// Decoding completes off the test's own flow, hence the wait; 3 frames matches what
		// makeGif writes.
		TestSupport.waitFor(() -> view.gif != null);
		assertEquals(3, view.gif.frameCount);

		view.measure(40, 30);
		view.layout(0, 0, 40, 30);
		Bitmap screen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// At 40x30 the first frame is red above row 15 and blue below, so rows 2 and 27 sample
		// each half. The tolerance of 40 matches GifHelperTest's colour checks.
		assertEquals(255, Color.red(screen.getPixel(20, 2)), 40);
		assertEquals(255, Color.blue(screen.getPixel(20, 27)), 40);
		// the next draw shows the next frame: the green patch over the first one
		view.draw(new Canvas(screen));
		assertEquals(255, Color.green(screen.getPixel(10, 10)), 40);
		// (1,1) lies outside the 10x10 patch placed at (5,5), so it still shows frame 0's red.
		// This proves the new frame is composed over the last one.
		assertEquals(255, Color.red(screen.getPixel(1, 1)), 40);
	}
}
