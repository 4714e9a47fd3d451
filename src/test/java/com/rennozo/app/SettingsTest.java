/*
 * Robolectric tests for the Settings list, the SystemSettings preference screen and the screens
 * opened from it. Settings rows are clicked by position through clickRow, and preferences by key
 * through tap. Dialogs are driven by pick and toggle, which click list items directly and then
 * either idle the main looper or lay the window out first. setUp clears the app caches before each
 * test, and tearDown resets the version_code value that the update test sets, so no test depends
 * on the order in which they run. The assertions read stored config values, preference summaries,
 * the next started activity, result codes, and the latest toast or dialog.
 */
package com.rennozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.Login;
import com.rennozo.R;
import com.rennozo.TestSupport;
import com.rennozo.business.AppStatusUtil;
import com.rennozo.util.CommonUtils;
import com.umeng.b.b;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings' nine rows, SystemSettings' preferences, the save folder, the privacy statement, the
 * update check and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		TestSupport.clearAppCaches();
	}

	@After
	public void tearDown() {
		// Runs after every test, so the version_code value set in the version check test does not
		// reach the next test.
		b.setConfigParams("version_code", null);
	}

	private static Settings openSettings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	/**
	 * The row view is built from the adapter rather than taken from the list's children, so the
	 * click works whether or not the list has been laid out; the position doubles as the item id.
	 */
	private static void clickRow(Settings settings, int position) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void nineRowsWithTitlesOpenTheirScreens() {
		Settings settings = openSettings();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Search", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
		assertEquals("Log out", ((Map<?, ?>) list.getAdapter().getItem(8)).get("title"));

		// Rows 0 to 4 each start one activity and are checked in order. Rows 5 to 8 are checked
		// separately because they show a dialog, start NewMessage in launch mode 1, check for
		// updates, or log out.
		Class<?>[] opened = { com.rennozo.app.Search.class, TaskQueueActivity.class, NewMessage.class,
				SystemSettings.class, Help.class };
		for (int i = 0; i < opened.length; i++) {
			clickRow(settings, i);
			assertEquals(opened[i].getName(),
					shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		clickRow(settings, 5);
		// Row 5 opens an alert whose message is the app's version string.
		assertEquals(AppStatusUtil.getVersionString(settings),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickRow(settings, 6);
		Intent recommend = shadowOf(settings).getNextStartedActivity();
		assertEquals(NewMessage.class.getName(), recommend.getComponent().getClassName());
		assertEquals(1, recommend.getIntExtra("extra_launch_mode", 0));
	}

	@Test
	public void versionCheckAnswersThroughTheUpdateStandIn() {
		Settings settings = openSettings();
		clickRow(settings, 7);
		// The update check answers through the main looper, so the looper is idled before the
		// toast is read.
		ShadowLooper.idleMainLooper();
		assertEquals("当前已是最新版本,无须更新", ShadowToast.getTextOfLatestToast());

		// With version_code set to 99, the check reports a newer version and shows a dialog whose
		// title is the version value, 2.0.
		b.setConfigParams("version_code", "99");
		b.setConfigParams("version", "2.0");
		clickRow(settings, 7);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("2.0", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void logOutReturnsToLogin() {
		Settings settings = openSettings();
		clickRow(settings, 8);
		// Log out asks for confirmation first. Pressing OK starts Login, sets result code 99,
		// finishes Settings and records log_out_manual as true.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertEquals(Login.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals(99, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
		assertTrue(CommonUtils.getConfigBoolean(settings, "log_out_manual", false));
	}

	private static SystemSettings openSystemSettings() {
		ActivityController<SystemSettings> c = Robolectric.buildActivity(SystemSettings.class).setup();
		return c.get();
	}

	/** Taps the preference row with this key, as a user does. */
	@SuppressWarnings("deprecation")
	private static Preference tap(SystemSettings activity, String key) {
		// Finds the preference by its key among the adapter's items rather than by position, so
		// adding or reordering preferences leaves callers working; a missing key fails with an
		// AssertionError.
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return (Preference) item;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Picks a list dialog's item; the dialog closes itself (posted to its window, done here). */
	private static void pick(AlertDialog dialog, int item) {
		ListView list = dialog.getListView();
		list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
		// The explicit dismiss and the looper idle make that close, and the saving of the choice,
		// happen before the caller asserts on stored values.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
	}

	/** Ticks or unticks a multi-choice item of the laid-out dialog. */
	private static void toggle(AlertDialog dialog, int item) {
		// The decor is measured and laid out at 480 by 800 so the list has child views; before
		// layout, getChildAt has no child to return.
		View decor = dialog.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		ListView list = dialog.getListView();
		list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void listChoiceIsStoredWhereItsReadersLook() {
		SystemSettings settings = openSystemSettings();
		ListPreference autoplay = (ListPreference) tap(settings, "list_preference_autoplay");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// entries: 2 s, 3 s, 4 s, 6 s, 8 s, 10 s
		pick(dialog, 4);
		// Entry index 4 is 8 s, so 8 must be stored under the preference's own key, where
		// getDefaultInt reads it; the default of 4 comes back only if nothing was stored.
		assertEquals(8, CommonUtils.getDefaultInt(settings, "list_preference_autoplay", 4));
		assertEquals("Slide show interval： 8秒", autoplay.getSummary().toString());

		ListPreference font = (ListPreference) tap(settings, "list_preference_font");
		pick(ShadowAlertDialog.getLatestAlertDialog(), 3);
		// Font entry 3 gives a size of 21 through getFontSize, and the summary shows that entry's
		// label after the prefix.
		assertEquals(21, AppStatusUtil.getFontSize(settings));
		assertEquals("Font size：大", font.getSummary().toString());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void notificationChoiceKeepsTheCheckedKinds() {
		SystemSettings settings = openSystemSettings();
		tap(settings, "list_preference_show_notification");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// everything starts checked: uncheck comments and special follows
		toggle(dialog, 1);
		toggle(dialog, 3);
		// The checked kinds are stored once the positive button is pressed; idling runs any posted
		// work before the value is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The stored string names the key of each checked kind, so a contains check per kind tells
		// which ones survived: mention and follower stay, comment and special are gone.
		String stored = CommonUtils.getDefaultString(settings, "list_preference_show_notification", null);
		assertTrue(stored.contains("mention_checkbox_preference"));
		assertFalse(stored.contains("comment_checkbox_preference"));
		assertFalse(stored.contains("special_checkbox_preference"));
		assertTrue(stored.contains("follower_checkbox_preference"));
	}

	@Test
	public void clearCacheDeletesTheCachedPictures() throws Exception {
		// A file placed in the image folder must be removed by the clear cache action.
		File picture = new File(CommonUtils.getImageDir(), "cached.jpg");
		assertTrue(picture.createNewFile());
		SystemSettings settings = openSystemSettings();
		tap(settings, "delete_cache");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing finishes in the background, so the test waits for the success toast before it
		// checks the file.
		TestSupport.waitFor(() -> "缓存清除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(picture.exists());
	}

	@Test
	public void saveFolderIsPickedFromTheFolderBrowser() {
		File root = Environment.getExternalStorageDirectory();
		// Creates a photos folder holding exactly one subfolder under external storage, so
		// browsing into photos later lists a single entry.
		assertTrue(new File(root, "photos/2024").mkdirs());
		SystemSettings settings = openSystemSettings();
		tap(settings, "save_file_path");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChangeFileSavePath.class.getName(), intent.getComponent().getClassName());

		ChangeFileSavePath browser = Robolectric.buildActivity(ChangeFileSavePath.class, intent).setup().get();
		TextView path = (TextView) browser.findViewById(R.id.showpath);
		// from the default download folder, up twice to the storage root
		path.performClick();
		path.performClick();
		assertEquals(root.getAbsolutePath(), path.getText().toString());
		// At the storage root the path label stops being clickable, so the browser cannot go
		// further up.
		assertFalse(path.isClickable());
		ListView list = browser.getListView();
		int photos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The index of the photos entry is kept; it would stay -1 if photos were not listed.
			if ("photos".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemTitle"))) {
				photos = i;
			}
		}
		// A null view is passed, so the browser must handle the click from the position alone.
		list.performItemClick(null, photos, photos);
		assertEquals(new File(root, "photos").getAbsolutePath(), path.getText().toString());
		assertEquals(1, list.getAdapter().getCount());

		browser.findViewById(R.id.title_bar_right_button).performClick();
		// The chosen folder is saved with a trailing slash appended.
		assertEquals(new File(root, "photos").getAbsolutePath() + "/", AppStatusUtil.getSaveFilePath(browser));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void privacyOpensFromTheSettingsAndAgreeingReturns99() {
		SystemSettings settings = openSystemSettings();
		tap(settings, "privacy");
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Privacy.class.getName(), intent.getComponent().getClassName());

		Privacy privacy = Robolectric.buildActivity(Privacy.class, intent).setup().get();
		View agree = privacy.findViewById(R.id.title_bar_right_button);
		assertEquals(View.VISIBLE, agree.getVisibility());
		agree.performClick();
		// Agreeing sets result code 99, the same code that log out uses, and finishes the screen.
		assertEquals(99, shadowOf(privacy).getResultCode());
		assertTrue(privacy.isFinishing());
	}

	@Test
	public void passwordSignInOpensFromTheSettings() {
		SystemSettings settings = openSystemSettings();
		tap(settings, "channels_add");
		assertEquals(ChannelsAdd.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(settings);
	}
}
