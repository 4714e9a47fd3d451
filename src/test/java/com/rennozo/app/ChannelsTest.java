/*
 * Each test starts with cleared caches, a reset stub server and alice signed in as the current
 * account. It then drives Channels' list, row buttons and per-row popup menu, or ChannelsEdit's
 * fields. Row 0 of the list is the refresh header, so account rows start at 1. Effects are checked
 * on the server with the account's token through TestSupport.get, and locally through
 * ChannelManager. The Gallery provider below answers the image picker's content URI in the
 * portrait upload test.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennozo.Login;
import com.rennozo.Messages;
import com.rennozo.MessagesOnline;
import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.data.Channel;
import com.rennozo.provider.ChannelManager;
import com.rennozo.util.CommonUtils;
import com.rennozo.util.WeiboMessages;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The accounts screen (Channels) and the profile editor (ChannelsEdit) against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	/**
	 * Set anew in setUp for every test; its id and token are used in assertions and server calls.
	 */
	private Channel alice;

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		alice = TestSupport.signIn(RuntimeEnvironment.getApplication(), "alice", "alice123");
	}

	private static Channels open() {
		Channels channels = Robolectric.buildActivity(Channels.class).setup().get();
		ListView list = (ListView) channels.findViewById(android.R.id.list);
		// Accounts load in the background; a count above 1 means the header plus at least one
		// account row.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
		return channels;
	}

	/** Row i (0 is the refresh header) as the list shows it. */
	private static View row(Channels channels, int i) {
		ListView list = (ListView) channels.findViewById(android.R.id.list);
		// A null convertView builds a fresh row on each call, so a row taken before a change keeps
		// the old data; tests fetch rows again after waiting.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent clicked(Channels channels, View row, int id) {
		row.findViewById(id).performClick();
		// Gives null when the click started nothing.
		return shadowOf(channels).getNextStartedActivity();
	}

	@Test
	public void rowShowsAccountAndOpensItsScreens() {
		Channels channels = open();
		View row = row(channels, 1);
		assertEquals("Alice", text(row, R.id.channel_name));

		Intent messages = clicked(channels, row, R.id.txt_weiboes);
		assertEquals(MessagesOnline.class.getName(), messages.getComponent().getClassName());
		assertEquals(alice._id, messages.getStringExtra("ExtraChannelId"));
		assertEquals(TestSupport.ALICE_UID, messages.getStringExtra("extra_target_id"));

		assertEquals(Followings2.class.getName(),
				clicked(channels, row, R.id.txt_friends).getComponent().getClassName());
		Intent followers = clicked(channels, row, R.id.txt_followers);
		assertEquals(Followers.class.getName(), followers.getComponent().getClassName());
		assertEquals(TestSupport.ALICE_UID, followers.getStringExtra("ExtraUserId"));

		Intent edit = clicked(channels, row, R.id.channel_image);
		assertEquals(ChannelsEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(alice._id, edit.getStringExtra("extra_channel_id"));
	}

	@Test
	public void accountPickedFromMessagesOpensItsMessages() {
		Intent start = new Intent().putExtra("extra_notice_type", 401).putExtra("extra_name", "all")
				.putExtra("extra_target_id", "");
		Messages messages = Robolectric.buildActivity(Messages.class, start).setup().get();
		messages.launchChannels();
		// launchChannels starts Channels for a result, so its intent is taken from the for-result
		// list.
		Intent opened = shadowOf(messages).getNextStartedActivityForResult().intent;
		Channels channels = Robolectric.buildActivity(Channels.class, opened).setup().get();
		TestSupport.waitFor(() -> ((ListView) channels.findViewById(android.R.id.list)).getAdapter().getCount() > 1);
		// Tapping the left part of alice's row picks her and closes Channels.
		row(channels, 1).findViewById(R.id.ll_left).performClick();
		assertTrue(channels.isFinishing());

		// The result is handed back by hand, as the two activities are built separately.
		shadowOf(messages).receiveResult(opened, shadowOf(channels).getResultCode(),
				shadowOf(channels).getResultIntent());
		Intent next = shadowOf(messages).getNextStartedActivity();
		assertEquals(Messages.class.getName(), next.getComponent().getClassName());
		assertEquals(103, next.getIntExtra("extra_notice_type", 0));
		assertEquals(alice._id, next.getStringExtra("extra_target_id"));
		Messages shown = Robolectric.buildActivity(Messages.class, next).setup().get();
		assertEquals("Alice", ((TextView) shown.findViewById(R.id.title_bar_text)).getText().toString());
	}

	@Test
	public void headerRefreshesProfilesFromTheStandIn() {
		// The name is changed on the server before Channels opens, so the list first shows the
		// stored "Alice".
		TestSupport.post(alice.accessToken, "account/update_profile.json", "name", "Alice Liddell");
		Channels channels = open();
		ListView list = (ListView) channels.findViewById(android.R.id.list);
		// Clicking position 0, the header, starts the refresh.
		list.performItemClick(row(channels, 0), 0, 0);
		// The refresh is over once its progress view is no longer visible.
		TestSupport.waitFor(() -> channels.refreshProgress.getVisibility() != View.VISIBLE);
		assertEquals("Alice Liddell", text(row(channels, 1), R.id.channel_name));
	}

	@Test
	public void profilesRefreshByThemselvesOnceADay() {
		TestSupport.post(alice.accessToken, "account/update_profile.json", "name", "Alice A");
		// the first visit only records the time
		open();
		// The stored name is still Alice, so the first visit fetched nothing.
		assertEquals("Alice", ChannelManager.getChannelById(RuntimeEnvironment.getApplication(), alice._id).profile.name);
		// Setting the last-refresh time to a day and a millisecond ago (86400001 ms) makes the
		// next visit refresh by itself.
		CommonUtils.putConfigLong(RuntimeEnvironment.getApplication(), "lanuch_update_user_profile",
				System.currentTimeMillis() - 86400001L);
		Channels channels = open();
		TestSupport.waitFor(() -> channels.refreshProgress.getVisibility() != View.VISIBLE);
		assertEquals("Alice A", text(row(channels, 1), R.id.channel_name));
	}

	private static PopupWindow openMenu(Channels channels, int row) {
		row(channels, row).findViewById(R.id.ll_right).performClick();
		// The menu is the latest popup window the application has shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void tap(PopupWindow menu, String title) {
		// The menu's content is a ViewGroup of TextViews; an item is found by its exact text, and
		// a missing title fails the test.
		ViewGroup track = (ViewGroup) menu.getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			if (((TextView) track.getChildAt(i)).getText().toString().equals(title)) {
				track.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void accountTestAcceptsAWorkingTokenAndARefusedOneTakesItsPasswordAgain() throws Exception {
		// alice signs in on the sign-in page, which keeps her user id as the account
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.redirectDialog(TestSupport.signInPage("alice", "alice123"));
		Channels channels = open();
		tap(openMenu(channels, 1), "帐号测试");
		// A token the server accepts gives the ok toast.
		assertEquals(channels.getString(R.string.str_password_test_ok), ShadowToast.getTextOfLatestToast());

		// the stand-in forgets every token
		TestSupport.resetStub();
		// After the reset the token is refused: the menu closes and ChannelsChangePassword is
		// started with alice's channel id as metadata_uuid.
		PopupWindow menu = openMenu(channels, 1);
		tap(menu, "帐号测试");
		assertFalse(menu.isShowing());
		Intent intent = shadowOf(channels).getNextStartedActivity();
		assertEquals(alice._id, intent.getStringExtra("metadata_uuid"));
		ChannelsChangePassword change = Robolectric.buildActivity(ChannelsChangePassword.class, intent).setup().get();
		EditText input = change.findViewById(R.id.edt_input_password);
		// A wrong password shows the ask-again toast and keeps the screen open.
		input.setText("wrong");
		change.findViewById(R.id.title_bar_right_button).performClick();
		assertEquals(change.getString(R.string.str_password_input_again), ShadowToast.getTextOfLatestToast());
		assertFalse(change.isFinishing());

		// The right password closes the screen with result 99 and stores the password encrypted
		// under the account name.
		input.setText("alice123");
		change.findViewById(R.id.title_bar_right_button).performClick();
		assertTrue(change.isFinishing());
		assertEquals(99, shadowOf(change).getResultCode());
		Channel saved = ChannelManager.getChannelById(change, alice._id);
		assertEquals("alice123", CommonUtils.decryptAes(saved.account, saved.password));
		// the timeline loads again with the new token
		TestSupport.post(saved.accessToken, "statuses/update.json", "status", "back again");
		// The reset dropped all statuses, so the one posted here is the first the timeline
		// returns.
		assertEquals("back again", WeiboMessages.getFriendsTimeline(change, saved, null).get(0).text);
	}

	@Test
	public void deleteIsOfferedForOtherAccountsOnlyAndRemovesTheRow() {
		// bob is signed in last and so becomes the current account.
		Channel bob = TestSupport.signIn(RuntimeEnvironment.getApplication(), "bob", "bob123");
		Channels channels = open();
		// Both accounts must be listed; their order is not fixed, so bob's row is looked up by
		// name.
		TestSupport.waitFor(() -> row(channels, 2) != null && channels.channelAdapter.getCount() == 2);
		int bobRow = text(row(channels, 1), R.id.channel_name).equals("Bob") ? 1 : 2;

		// bob is the current account now: no delete for him
		assertEquals(2, ((ViewGroup) openMenu(channels, bobRow).getContentView()).getChildCount());
		// 3 - bobRow is the other account's row: bob on row 1 puts alice on row 2, and the
		// reverse. Bob's menu has two items, without delete.
		tap(openMenu(channels, 3 - bobRow), "删除");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertNotNull(confirm);
		// Deleting happens only after the confirm dialog's OK.
		confirm.findViewById(R.id.button_ok).performClick();
		TestSupport.waitFor(() -> channels.channelAdapter.getCount() == 1);
		// alice is removed from the store, and bob moves up to row 1.
		assertNull(ChannelManager.getChannelById(channels, alice._id));
		assertEquals("Bob", text(row(channels, 1), R.id.channel_name));
		assertNotNull(bob);
	}

	@Test
	public void addButtonSignsInAnotherAccountThroughTheSignInDialog() throws Exception {
		Channels channels = open();
		// The title bar's right button opens the sign-in dialog that carol fills in.
		channels.findViewById(R.id.title_bar_right_button).performClick();

		TestSupport.redirectDialog(TestSupport.signInPage("carol", "carol123"));

		// carol's row appears once the background sign-in ends.
		TestSupport.waitFor(() -> channels.channelAdapter.getCount() == 2);
		Channel carol = ChannelManager.getChannelById(channels, "swc_1000000004");
		assertEquals("Carol", carol.profile.screen_name);
		assertTrue(carol.accessToken.length() > 0);
	}

	@Test
	public void editSavesNicknameAndDescriptionToTheStandIn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelsEdit.class)
				.putExtra("extra_channel_id", alice._id);
		ChannelsEdit edit = Robolectric.buildActivity(ChannelsEdit.class, intent).setup().get();
		EditText nickname = (EditText) edit.findViewById(R.id.edt_nickname);
		assertEquals("Alice", nickname.getText().toString());
		// The editor loads alice's profile; the nickname stays read-only until its edit icon is
		// tapped.
		assertTrue(((android.widget.RadioButton) edit.findViewById(R.id.rad_female)).isChecked());
		assertFalse(nickname.isEnabled());
		edit.findViewById(R.id.img_nickname).performClick();
		assertTrue(nickname.isEnabled());
		nickname.setText("Alice W");
		edit.findViewById(R.id.img_desc).performClick();
		((EditText) edit.findViewById(R.id.edt_desc)).setText("Down the rabbit hole");
		((android.widget.RadioButton) edit.findViewById(R.id.rad_male)).setChecked(true);

		((Button) edit.findViewById(R.id.title_bar_right_button)).performClick();

		// The test expects the save to have reached the server by the time the click returns, so
		// no wait is used; each check is a fresh GET of alice's own profile.
		assertEquals("Alice W", TestSupport.get(alice.accessToken, "account/verify_credentials.json")
				.get("screen_name").getTextValue());
		assertEquals("Down the rabbit hole", TestSupport.get(alice.accessToken,
				"account/verify_credentials.json").get("description").getTextValue());
		// Picking the male button saves gender "m".
		assertEquals("m", TestSupport.get(alice.accessToken, "account/verify_credentials.json")
				.get("gender").getTextValue());
		// The stored channel gets the new nickname too, and the editor closes.
		assertEquals("Alice W", ChannelManager.getChannelById(edit, alice._id).profile.screen_name);
		assertTrue(edit.isFinishing());
	}

	/** The gallery's media provider: every picture is the file at path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the test can set it before Robolectric builds the provider instance that
		 * reads it.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI yields one row whose DATA column is the path; projection, selection and
			// order are ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void portraitPickedFromTheGalleryIsUploaded() throws Exception {
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		Gallery.path = png.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		// The portrait URL before the upload, to compare with the one after.
		String before = TestSupport.get(alice.accessToken, "account/verify_credentials.json")
				.get("profile_image_url").getTextValue();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelsEdit.class)
				.putExtra("extra_channel_id", alice._id);
		ChannelsEdit edit = Robolectric.buildActivity(ChannelsEdit.class, intent).setup().get();
		edit.findViewById(R.id.panel_head_icon).performClick();
		// The head icon starts a chooser that wraps an ACTION_GET_CONTENT intent.
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The chooser's result is delivered by hand; the image id 7 makes no difference, as
		// Gallery answers every URI alike.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		String after = TestSupport.get(alice.accessToken, "account/verify_credentials.json")
				.get("profile_image_url").getTextValue();
		// A changed profile image URL shows that the upload reached the server.
		assertFalse(after.equals(before));
	}

	@Test
	public void editWithoutAKnownAccountCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelsEdit.class)
				.putExtra("extra_channel_id", "swc_0");
		assertTrue(Robolectric.buildActivity(ChannelsEdit.class, intent).setup().get().isFinishing());
	}
}
