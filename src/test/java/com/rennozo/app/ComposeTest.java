/*
 * setUp clears app caches, resets the server, signs alice in, fetches bob's token and clears the
 * static at-group cache, so each test starts from the same state. Most tests type into NewMessage
 * or CommentMessage, press the title-bar send button, wait for the progress dialog to close, then
 * read the result back as JSON through TestSupport. offline() repoints the API URL so that sends
 * fail and land in TaskQueueManager, where queued() counts them per type; the @After hook puts the
 * saved URL back. The GIF test installs a shadow that encodes camera frames to JPEG, then follows
 * the frames through GifCamera, MakeGif and NewMessage.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.data.Channel;
import com.rennozo.storage.CacheStore;
import com.rennozo.storage.TaskQueueManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Composing: new message, picture, repost, comment, reply, private message, @-groups, GIF camera,
 * each sent to the API stand-in or queued offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

	private Context ctx;
	private Channel alice;
	private String bob;

	@Before
	public void setUp() throws Exception {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		ctx = RuntimeEnvironment.getApplication();
		alice = TestSupport.signIn(ctx, "alice", "alice123");
		bob = TestSupport.token("bob", "bob123");
		// groupCache is private and static, so it outlives a single test; reflection sets it back
		// to null before each one.
		java.lang.reflect.Field f = com.rennozo.provider.AtGroupManager.class.getDeclaredField("groupCache");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static String stubUrl;

	@After
	public void online() {
		// Before any test has called offline(), stubUrl is null and there is nothing to restore.
		if (stubUrl != null) {
			System.setProperty("rennozo.api.url", stubUrl);
		}
	}

	private void offline() {
		stubUrl = TestSupport.startStub();
		TestSupport.clearAppCaches();
		// Repointing the API URL makes requests fail, which sends writes into the task queue
		// instead of to the server.
		System.setProperty("rennozo.api.url", "http://127.0.0.1:1/");
	}

	private static void click(Activity a, int id) {
		// performClick returns false when no click listener ran, so the assert catches a view that
		// ignores the tap.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void click(Dialog d, int id) {
		assertTrue(d.findViewById(id).performClick());
	}

	private static JsonNode timeline(String token) {
		return TestSupport.get(token, "statuses/user_timeline.json");
	}

	private NewMessage typeNewMessage(Intent intent, String text) {
		NewMessage m = Robolectric.buildActivity(NewMessage.class, intent).setup().get();
		m.contentInput.setText(text);
		return m;
	}

	private NewMessage sendNewMessage(Intent intent, String text) {
		NewMessage m = typeNewMessage(intent, text);
		click(m, R.id.title_bar_right_button);
		// progressDlg stays null until a send starts; once it exists and has closed, the send
		// attempt is over, whether it posted or queued.
		TestSupport.waitFor(() -> m.progressDlg != null && !m.progressDlg.isShowing());
		return m;
	}

	private static Intent newMessage(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewMessage.class);
		intent.putExtra("extra_launch_mode", mode);
		return intent;
	}

	private String bobStatus(String text) {
		// getLongValue then String.valueOf gives the plain decimal id that the screens take as a
		// string extra.
		return String.valueOf(TestSupport.post(bob, "statuses/update.json", "status", text).get("id").getLongValue());
	}

	/**
	 * Scans every queued task id and counts those of one type; offlineSendsAreQueued expects each
	 * type to appear once.
	 */
	private int queued(int type) {
		int n = 0;
		for (String id : TaskQueueManager.getInstance(ctx).getTaskIds()) {
			if (TaskQueueManager.getInstance(ctx).getTaskItem(id).taskType == type) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void newMessageIsPostedAndArchived() {
		// the location button with every location provider off leaves the text to be sent
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		NewMessage m = typeNewMessage(newMessage(1), "hello from the composer");
		click(m, R.id.img_location);
		click(m, R.id.title_bar_right_button);
		TestSupport.waitFor(() -> m.progressDlg != null && !m.progressDlg.isShowing());
		assertTrue(m.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("发送成功"));
		assertEquals("hello from the composer", timeline(alice.accessToken).get(0).get("text").getTextValue());
		// The sent message is also kept in the local archive, one entry after one send.
		assertEquals(1, com.rennozo.storage.MessageStore.getInstance(ctx).countArchive());
	}

	@Test
	public void shortUrlIsFetchedOffTheUiThreadAndInserted() {
		NewMessage m = typeNewMessage(newMessage(1), "see ");
		click(m, R.id.img_http);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_input)).setText("http://example.com/a/long/path");
		click(dialog, R.id.button_ok);
		// the confirm returns at once: the fetch runs on a worker, and its result comes after
		assertFalse(dialog.isShowing());
		// Right after the confirm the text is still unchanged, which shows the insert waits for
		// the worker's fetch.
		assertEquals("see ", m.contentInput.getText().toString());
		TestSupport.waitFor(() -> m.contentInput.getText().toString().contains("/s/"));
		assertTrue(m.contentInput.getText().toString().matches("see http://\\S+/s/\\w+ "));
	}

	@Test
	public void emptyTextIsRefused() {
		// Text of only spaces counts as empty: send shows the toast, the screen stays open and
		// nothing is posted.
		NewMessage m = typeNewMessage(newMessage(1), "  ");
		click(m, R.id.title_bar_right_button);
		assertEquals("微博内容不能为空。", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		assertEquals(0, timeline(alice.accessToken).size());

		// Mode 1 on CommentMessage is a plain comment; it refuses empty text too, with its own
		// toast.
		Intent c = new Intent(ctx, CommentMessage.class).putExtra("extra_msg_id", bobStatus("x"))
				.putExtra("ExtraChannelId", alice._id).putExtra("ExtraMode", 1);
		CommentMessage cm = Robolectric.buildActivity(CommentMessage.class, c).setup().get();
		click(cm, R.id.title_bar_right_button);
		assertEquals("你还没有填写内容，请填写后发送。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mentionModePostsAStatus() {
		// Mode 4 preloads extra_repost_string into the input and still posts an ordinary status.
		Intent intent = newMessage(4).putExtra("extra_repost_string", "@Bob ");
		NewMessage m = Robolectric.buildActivity(NewMessage.class, intent).setup().get();
		assertEquals("@Bob ", m.contentInput.getText().toString());
		m.contentInput.append("hi");
		click(m, R.id.title_bar_right_button);
		TestSupport.waitFor(m::isFinishing);
		assertEquals("@Bob hi", timeline(alice.accessToken).get(0).get("text").getTextValue());
	}

	private NewMessage withPicture(NewMessage m) throws Exception {
		// Writes a 40x30 red PNG to the cache dir and hands its file URI to onActivityResult, as
		// if the picker had returned it.
		File png = new File(ctx.getCacheDir(), "pic.png");
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		m.onActivityResult(NewMessage.PICTURE_SELECT, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file://" + png.getAbsolutePath())));
		return m;
	}

	/**
	 * Native graphics mode gives real bitmap encoding and decoding, which the attached picture
	 * needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureMessageIsUploaded() throws Exception {
		NewMessage m = withPicture(typeNewMessage(newMessage(1), "a picture"));
		assertEquals(View.VISIBLE, m.attachImage.getVisibility());
		click(m, R.id.title_bar_right_button);
		TestSupport.waitFor(m::isFinishing);
		JsonNode s = timeline(alice.accessToken).get(0);
		assertEquals("a picture", s.get("text").getTextValue());
		// A non-empty original_pic shows that the image reached the server along with the status.
		assertTrue(s.get("original_pic").getTextValue().length() > 0);
	}

	@Test
	public void repostReachesTheStandIn() {
		String sid = bobStatus("original post");
		// Mode 3 reposts; here the id extra carries an "x_" prefix before the status id, yet the
		// retweeted_status id must equal the plain sid.
		NewMessage m = sendNewMessage(newMessage(3).putExtra("extra_msg_id", "x_" + sid), "nice");
		assertTrue(m.isFinishing());
		JsonNode s = timeline(alice.accessToken).get(0);
		assertEquals("nice", s.get("text").getTextValue());
		assertEquals(sid, String.valueOf(s.get("retweeted_status").get("id").getLongValue()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void offlineSendsAreQueued() throws Exception {
		String sid = bobStatus("original post");
		offline();
		NewMessage m = sendNewMessage(newMessage(1), "later");
		// Offline, the composer stays open, unlike after an online send.
		assertFalse(m.isFinishing());
		// Task types as asserted in this test: 3 text, 4 picture, 6 repost, 11 private message, 7
		// comment and 9 reply; each count of 1 means each send queued exactly one task.
		assertEquals(1, queued(3));
		m = withPicture(typeNewMessage(newMessage(1), "picture later"));
		click(m, R.id.title_bar_right_button);
		// m is reassigned above, so the lambda needs this effectively final copy.
		NewMessage pic = m;
		TestSupport.waitFor(() -> !pic.progressDlg.isShowing());
		assertEquals(1, queued(4));
		// This repost passes the id without the "x_" prefix.
		sendNewMessage(newMessage(3).putExtra("extra_msg_id", sid), "later too");
		assertEquals(1, queued(6));
		sendNewMessage(newMessage(5).putExtra("ExtraUserId", TestSupport.BOB_UID), "psst");
		assertEquals(1, queued(11));
		sendComment(1, sid, null, "c");
		assertEquals(1, queued(7));
		sendComment(2, sid, "1", "r");
		assertEquals(1, queued(9));
	}

	/**
	 * Opens CommentMessage in the given mode (1 comment and 2 reply in these tests), types, sends
	 * and waits for the progress dialog to close; cid is null for a plain comment.
	 */
	private CommentMessage sendComment(int mode, String sid, String cid, String text) {
		Intent c = new Intent(ctx, CommentMessage.class).putExtra("extra_msg_id", sid)
				.putExtra("ExtraChannelId", alice._id).putExtra("ExtraMode", mode)
				.putExtra("ExtraCommentId", cid);
		CommentMessage cm = Robolectric.buildActivity(CommentMessage.class, c).setup().get();
		cm.contentEditText.setText(text);
		click(cm, R.id.title_bar_right_button);
		TestSupport.waitFor(() -> !cm.progressDlg.isShowing());
		return cm;
	}

	@Test
	public void commentAndReplyReachTheStandIn() {
		String sid = bobStatus("comment on me");
		sendComment(1, sid, null, "first comment");
		assertEquals(ctx.getString(R.string.succ_comment_send), ShadowToast.getTextOfLatestToast());
		JsonNode comments = TestSupport.get(bob, "statuses/comments.json?id=" + sid);
		assertEquals("first comment", comments.get(0).get("text").getTextValue());
		String cid = String.valueOf(comments.get(0).get("id").getLongValue());

		CommentMessage cm = sendComment(2, sid, cid, "a reply");
		assertEquals(ctx.getString(R.string.succ_reply_send), ShadowToast.getTextOfLatestToast());
		comments = TestSupport.get(bob, "statuses/comments.json?id=" + sid);
		assertEquals(2, comments.size());
		// Index 0 is now the reply, newest first, and its reply_comment points back at the first
		// comment.
		assertEquals(cid, String.valueOf(comments.get(0).get("reply_comment").get("id").getLongValue()));
		assertTrue(cm.isFinishing());
	}

	@Test
	public void fourMentionsAreSavedAsAnAtgroup() {
		String sid = bobStatus("x");
		// Four @-mentions in one comment make the screen offer to save them as a group, so a
		// dialog shows before the screen finishes.
		CommentMessage cm = sendComment(1, sid, null, "hi @Bob @Carol @张三 @official");
		assertTrue(cm.saveAtgroupDialog.isShowing());
		((android.widget.EditText) cm.saveAtgroupDialog.findViewById(R.id.edt_input)).setText("friends");
		assertTrue(cm.saveAtgroupDialog.findViewById(R.id.button_ok).performClick());
		assertTrue(cm.isFinishing());
		// The group saved first is found under id atgroup_01, carrying the name typed into the
		// dialog.
		assertEquals("friends", com.rennozo.provider.AtGroupManager.getGroupById(ctx, "atgroup_01").name);
	}

	@Test
	public void atgroupPickReturnsTheNames() {
		// Caches two users on alice's account so the @ picker's second page has them to list.
		for (String[] u : new String[][] { { TestSupport.BOB_UID, "Bob" }, { "1000000004", "Carol" } }) {
			com.rennozo.channel.weibo.User user = new com.rennozo.channel.weibo.User();
			user.id = Long.parseLong(u[0]);
			user.screen_name = u[1];
			WeiboMessages.cacheUser(ctx, alice, user, null);
		}
		NewMessage m = typeNewMessage(newMessage(1), "to ");
		click(m, R.id.img_at);
		Intent started = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(Atgroups.class.getName(), started.getComponent().getClassName());

		Atgroups a = Robolectric.buildActivity(Atgroups.class, started).setup().get();
		// idleMainLooper lets the selected page's fragment attach before its list is read.
		a.selectPage(1);
		ShadowLooper.idleMainLooper();
		android.widget.ListView list = a.getCurrentFragment().getListView();
		// Measuring and laying out the list creates its child views, so getChildAt(0) returns a
		// real row.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		// A touch-down inside the row comes before the item click, as in a real tap.
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 10, 0));
		list.performItemClick(row, 0, 0);
		EditText edit = (EditText) a.findViewById(R.id.edt_atgroups);
		// After the pick the picker's box holds "@Bob @"; the result sent back yields "to @Bob "
		// in the composer, with the trailing "@" gone.
		assertEquals("@Bob @", edit.getText().toString());
		click(a, R.id.title_bar_right_button);
		m.onActivityResult(NewMessage.REQUEST_AT, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		assertEquals("to @Bob ", m.contentInput.getText().toString());
	}

	@Test
	public void privateMessageReplyIsSentAndListed() throws Exception {
		// bob sends alice a direct message; fetching and saving it gives a UMessage, and
		// buildDirectKey turns that into the key PrivateMessage opens by.
		TestSupport.post(bob, "direct_messages/new.json", "user_id", TestSupport.ALICE_UID, "text", "hi alice");
		ArrayList<DirectMessage> dms = WeiboMessages.getDirectMessages(ctx, alice, new Paging());
		com.rennozo.data.UMessage got = WeiboMessages.saveDirectMessage(ctx, alice, dms.get(0), false);
		String key = CacheStore.buildDirectKey(got, alice);

		ActivityController<PrivateMessage> screen = Robolectric.buildActivity(PrivateMessage.class,
				new Intent(ctx, PrivateMessage.class).putExtra("ExtraPrivateMsgId", key)).setup();
		PrivateMessage pm = screen.get();
		assertEquals(1, pm.messages.size());
		((android.widget.EditText) pm.findViewById(R.id.txt)).setText("hi bob");
		click(pm, R.id.btn_send);
		// The sent reply shows as a second entry after the received message.
		TestSupport.waitFor(() -> pm.messages.size() == 2);
		assertEquals("hi bob", pm.messages.get(1).body);
		JsonNode inbox = TestSupport.get(bob, "direct_messages.json");
		assertEquals("hi bob", inbox.get(0).get("text").getTextValue());

		// Going offline with the screen still open: the next send is queued as type 11.
		offline();
		((android.widget.EditText) pm.findViewById(R.id.txt)).setText("offline");
		click(pm, R.id.btn_send);
		TestSupport.waitFor(() -> !pm.progressDialog.isShowing());
		assertEquals(1, queued(11));

		// the sender's portrait is fetched by a loader that stops with the screen
		assertTrue(TestSupport.loaderRunning(pm, "imageLoader"));
		// Destroying through the controller must stop the portrait loader that the screen started.
		screen.pause().stop().destroy();
		assertFalse(TestSupport.loaderRunning(pm, "imageLoader"));
	}

	@Test
	public void privateMessageFromNewMessageIsSentAfterTheScreenTurns() {
		// recreate() before typing: the rebuilt screen must keep mode 5 and the user id, or the
		// message would not reach bob.
		NewMessage m = Robolectric.buildActivity(NewMessage.class,
				newMessage(5).putExtra("ExtraUserId", TestSupport.BOB_UID)).setup().recreate().get();
		m.contentInput.setText("direct");
		click(m, R.id.title_bar_right_button);
		TestSupport.waitFor(() -> m.progressDlg != null && !m.progressDlg.isShowing());
		assertEquals("direct", TestSupport.get(bob, "direct_messages.json").get(0).get("text").getTextValue());
	}

	/** Robolectric has no JPEG coder for camera frames: NV21 to JPEG through the JDK. */
	@Implements(YuvImage.class)
	public static class ShadowJpegYuvImage {
		@RealObject
		YuvImage real;

		/**
		 * Converts the NV21 buffer pixel by pixel to RGB and writes it with ImageIO; rect and
		 * quality are not used.
		 */
		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream out) throws Exception {
			int w = real.getWidth();
			int h = real.getHeight();
			byte[] d = real.getYuvData();
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// NV21 holds w*h luma bytes first, then one interleaved V,U pair for each 2x2
					// block.
					int lum = d[y * w + x] & 0xff;
					// The chroma plane starts at w*h; row y/2 of it is w bytes wide, and x & ~1
					// rounds x down to the even column of its pair. Example w=4, h=2, pixel (3,1):
					// 8 + 0*4 + 2 = 10.
					int uv = w * h + (y / 2) * w + (x & ~1);
					// V comes before U in NV21; both are centred by subtracting 128.
					int v = (d[uv] & 0xff) - 128;
					int u = (d[uv + 1] & 0xff) - 128;
					// With the test's chroma bytes of 128, u and v are 0, so r, g and b all equal
					// the luma, giving a grey.
					int r = clamp(lum + 1.402 * v);
					int g = clamp(lum - 0.344 * u - 0.714 * v);
					int b = clamp(lum + 1.772 * u);
					img.setRGB(x, y, (r << 16) | (g << 8) | b);
				}
			}
			return ImageIO.write(img, "jpg", out);
		}

		private static int clamp(double c) {
			// Keeps each channel within 0..255 before packing, e.g. 300.5 becomes 255 and -4
			// becomes 0.
			return (int) Math.max(0, Math.min(255, c));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowJpegYuvImage.class)
	public void gifIsRecordedEncodedAndAttached() throws Exception {
		GifCamera cam = Robolectric.buildActivity(GifCamera.class).setup().get();
		click(cam, R.id.btn_record);
		// The preview size from the camera parameters sets the frame buffer size.
		Camera.Size size = cam.camera.getParameters().getPreviewSize();
		for (int i = 0; i < 3; i++) {
			// An NV21 frame is width*height*3/2 bytes: full-size luma plus quarter-size
			// interleaved chroma.
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			// Luma 60, 120 and 180 for the three frames makes them differ; chroma 128 carries no
			// colour.
			java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) (60 + 60 * i));
			java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
			shadowOf(cam.camera).invokePreviewCallback(frame);
			// Advances the main looper clock by 250 ms between frames, so work timed on that
			// looper runs before the next frame.
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		}
		click(cam, R.id.btn_stop);
		Intent make = shadowOf(cam).getNextStartedActivityForResult().intent;
		// Three delivered frames must give three file paths for MakeGif.
		assertEquals(3, make.getStringArrayListExtra("filePaths").size());

		MakeGif mg = Robolectric.buildActivity(MakeGif.class, make).setup().get();
		click(mg, R.id.title_bar_right_button);
		TestSupport.waitFor(mg::isFinishing);
		Intent result = shadowOf(mg).getResultIntent();
		String path = result.getStringExtra("path");
		assertNotNull(path);
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			assertEquals(3, reader.getNumImages(true));
			// The first and last frames differ in grey level, so the same pixel must read
			// differently in the GIF.
			assertTrue(reader.read(0).getRGB(5, 5) != reader.read(2).getRGB(5, 5));
		}
		// Once the GIF is made, the temporary frame directory must hold no files.
		assertFalse(new File(CommonUtils.getGifTempDir()).list().length > 0);
		// Feeding MakeGif's result back to GifCamera makes it finish and pass the path on in its
		// own result.
		shadowOf(cam).receiveResult(make, Activity.RESULT_OK, result);
		assertTrue(cam.isFinishing());
		result = shadowOf(cam).getResultIntent();

		NewMessage m = typeNewMessage(newMessage(1), "a gif");
		m.onActivityResult(NewMessage.GIF_CAPTURE, Activity.RESULT_OK, result);
		// GIF_CAPTURE attaches the file at that path as the message's image.
		assertEquals(path, m.imageFile.getAbsolutePath());
		assertEquals(View.VISIBLE, m.attachImage.getVisibility());
		click(m, R.id.title_bar_right_button);
		TestSupport.waitFor(m::isFinishing);
		assertTrue(timeline(alice.accessToken).get(0).get("original_pic").getTextValue().length() > 0);
	}
}
