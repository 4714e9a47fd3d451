/*
 * Queries the metadata content provider for accounts and notices through CursorLoader and the
 * content resolver, the way the screens do. Results come back wrapped, and BaseDataCursor.unwrap
 * exposes the data objects by position. A single row is also fetched by appending its id to the
 * content URI.
 */
package com.rennozo.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.rennozo.TestSupport;
import com.rennozo.data.Channel;
import com.rennozo.data.Member;
import com.rennozo.data.NoticeItem;
import com.rennozo.ui.builder.BaseDataCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The metadata provider answers what the screens' loaders ask for. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataProviderTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
	}

	@Test
	public void channelsAndNoticesLoaders() {
		Channel alice = TestSupport.signIn(app, "alice", "alice123");
		// the accounts screen's loader
		Cursor c = new CursorLoader(app, ChannelsContract.CONTENT_URI, null, null, null, null).loadInBackground();
		assertEquals(1, c.getCount());
		assertEquals(alice._id, ((Channel) BaseDataCursor.unwrap(c).getDataAt(0))._id);
		// Appending the account id to the content URI narrows the query to that one row.
		c = app.getContentResolver().query(Uri.withAppendedPath(ChannelsContract.CONTENT_URI, alice._id), null, null, null, null);
		assertEquals(1, c.getCount());

		// a special follow, as the notices screen lists it
		Member bob = new Member(1, alice._id, TestSupport.BOB_UID);
		bob.name = "Bob";
		MemberCache.addMember(app, bob);
		NoticeCache.addNotice(app, NoticeCache.createNoticeFromMember(app, bob));
		// The selection keeps only notices of type 101, the kind this test expects the followed
		// member to produce.
		c = new CursorLoader(app, NoticesContract.CONTENT_URI, null, " type = 101", null, null).loadInBackground();
		assertEquals(1, c.getCount());
		NoticeItem notice = (NoticeItem) BaseDataCursor.unwrap(c).getDataAt(0);
		assertEquals("Bob", notice.name);
		c = app.getContentResolver().query(Uri.withAppendedPath(NoticesContract.CONTENT_URI, notice._id), null, null, null, null);
		assertEquals(1, c.getCount());
	}
}
