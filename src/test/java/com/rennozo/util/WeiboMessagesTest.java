/*
 * Drives WeiboMessages calls against the local test server that TestSupport resets. Two accounts,
 * alice and bob, sign in before each test, so what one account posts or sends is read back through
 * the other. The tests cover statuses, reposts, favourites, trends and counts, picture uploads
 * fetched back over HTTP, comments and replies, and direct messages. They also cover following,
 * profiles, search and short links, and what happens with a refused token or an unreachable
 * server. Many calls return true on success or a WeiboException whose status code is checked.
 */
package com.rennozo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rennozo.TestSupport;
import com.rennozo.channel.weibo.Comment;
import com.rennozo.channel.weibo.Count;
import com.rennozo.channel.weibo.DirectMessage;
import com.rennozo.channel.weibo.Paging;
import com.rennozo.channel.weibo.Status;
import com.rennozo.channel.weibo.TrendHot;
import com.rennozo.channel.weibo.Weibo;
import com.rennozo.channel.weibo.WeiboException;
import com.rennozo.data.Channel;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every WeiboMessages call against the API stand-in: what one account stores, another reads. */
@RunWith(RobolectricTestRunner.class)
public class WeiboMessagesTest {

	private Context context;
	private Channel alice;
	private Channel bob;

	@Before
	public void setUp() {
		// State is wiped before signing in, so timelines start empty and index 0 is the item the
		// test has just created.
		TestSupport.clearAppCaches();
		TestSupport.resetStub();
		context = RuntimeEnvironment.getApplication();
		alice = TestSupport.signIn(context, "alice", "alice123");
		bob = TestSupport.signIn(context, "bob", "bob123");
	}

	@Test
	public void statusesRepostsFavouritesTrendsAndCounts() throws Exception {
		// Bob follows alice first so that her status reaches his friends timeline.
		assertEquals(true, WeiboMessages.follow(context, bob, TestSupport.ALICE_UID));
		assertEquals(true, WeiboMessages.sendStatus(context, alice, "Lunch #noodles# with @Bob"));
		Status posted = WeiboMessages.getFriendsTimeline(context, bob, new Paging()).get(0);
		assertEquals("Lunch #noodles# with @Bob", posted.text);
		assertEquals("Alice", posted.user.screen_name);
		// The @Bob in the text puts the same status, with the same id, into bob's mentions.
		assertEquals(posted.id, WeiboMessages.getWeiboMentions(context, bob, new Paging()).get(0).id);
		// The #noodles# tag shows up as a daily hot trend, listed first for bob and present for
		// alice too.
		assertEquals("noodles", WeiboMessages.getTrendsDailyHot(context, bob).get(0).name);
		assertTrue(WeiboMessages.getTrendsDailyHot(context, alice).contains(trend("noodles")));

		assertEquals(true, WeiboMessages.repost(context, bob, String.valueOf(posted.id), "so good"));
		Status repost = WeiboMessages.getFriendsTimeline(context, bob, new Paging()).get(0);
		// The repost is now newest in bob's timeline and carries the original as retweeted_status.
		assertEquals(posted.id, repost.retweeted_status.id);
		Count count = WeiboMessages.getCounts(context, alice, String.valueOf(posted.id)).get(0);
		// Alice, the author, sees a repost count of 1 for her status.
		assertEquals(1, count.reposts);

		assertEquals(true, WeiboMessages.createFavorite(context, bob, posted.id));
		assertEquals(posted.id, WeiboMessages.fetchFavorites(context, bob, new Paging()).get(0).id);
		assertEquals(1, WeiboMessages.fetchFavoriteIds(context, bob, new Paging()).size());
		assertEquals(true, WeiboMessages.destroyFavorite(context, bob, posted.id));
		// already gone: the server's 40028 answer counts as removed
		assertEquals(true, WeiboMessages.destroyFavorite(context, bob, posted.id));

		ArrayList<String> ids = WeiboMessages.fetchUserTimelineIds(context, bob, TestSupport.ALICE_UID, new Paging());
		// Timeline ids come back as cache keys built by weiboCacheKey, not as raw ids.
		assertEquals(WeiboMessages.weiboCacheKey(String.valueOf(posted.id)), ids.get(0));
		assertEquals(true, WeiboMessages.destroyStatus(context, alice, posted.id));
		// Bob's timeline held the status and his repost; after alice deletes the status, one entry
		// remains.
		assertEquals(1, WeiboMessages.getFriendsTimeline(context, bob, new Paging()).size());
		Object refused = WeiboMessages.destroyStatus(context, alice, posted.id);
		// Deleting the same status again gives a WeiboException carrying the server's code instead
		// of true.
		assertEquals(20101, ((WeiboException) refused).getStatusCode());
	}

	@Test
	public void pictureUploadIsServedBack() throws Exception {
		// The four bytes need not form a real JPEG, since the test only checks that they come back
		// unchanged from original_pic.
		File picture = File.createTempFile("pic", ".jpg");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3, 4 });
		assertEquals(true, WeiboMessages.uploadStatus(context, alice, "a picture", picture));
		Status status = WeiboMessages.getFriendsTimeline(context, alice, new Paging()).get(0);
		assertEquals("a picture", status.text);
		HttpURLConnection c = (HttpURLConnection) new URL(status.original_pic).openConnection();
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, in.readAllBytes());
		}
		// Using the same file as an avatar yields a profile image URL under the server's /pic/
		// path.
		assertTrue(WeiboMessages.updateProfileImage(context, alice, picture).profile_image_url.contains("/pic/"));
	}

	@Test
	public void commentsAndReplies() {
		WeiboMessages.sendStatus(context, alice, "What's for dinner?");
		long sid = WeiboMessages.getFriendsTimeline(context, alice, new Paging()).get(0).id;

		// Bob comments on alice's status, and the comment then appears first in alice's
		// comments-to-me, linked to the status.
		assertEquals(true, WeiboMessages.updateWeiboComment(context, bob, "Pizza", String.valueOf(sid), null));
		Comment comment = WeiboMessages.getWeiboCommentsToMe(context, alice, new Paging()).get(0);
		assertEquals("Pizza", comment.text);
		assertEquals(sid, comment.status.id);
		// Alice replies to bob's comment. The reply is then listed first on the status and in
		// bob's comments-to-me, pointing back through reply_comment.
		assertEquals(true, WeiboMessages.reply(context, alice, String.valueOf(sid), String.valueOf(comment.id), "Again?"));
		ArrayList<Comment> comments = WeiboMessages.getWeiboComments(context, bob, String.valueOf(sid), new Paging());
		assertEquals("Again?", comments.get(0).text);
		assertEquals(comment.id, comments.get(0).reply_comment.id);
		assertEquals("Again?", WeiboMessages.getWeiboCommentsToMe(context, bob, new Paging()).get(0).text);

		assertEquals(true, WeiboMessages.destroyWeiboComment(context, bob, comment.id));
		// After bob removes his comment, only alice's reply is left on the status.
		assertEquals(1, WeiboMessages.getWeiboComments(context, bob, String.valueOf(sid), new Paging()).size());
	}

	@Test
	public void directMessages() {
		assertEquals(true, WeiboMessages.sendDirectMessage(context, alice, TestSupport.BOB_UID, "psst"));
		assertEquals(true, WeiboMessages.sendDirectMessage(context, alice, TestSupport.BOB_UID, "again"));
		ArrayList<DirectMessage> inbox = WeiboMessages.getDirectMessages(context, bob, new Paging());
		// The inbox lists the newest message first, so the second message sent is at index 0.
		assertEquals("again", inbox.get(0).text);
		assertEquals("Alice", inbox.get(0).sender.screen_name);
		assertEquals(2, WeiboMessages.getSentMessages(context, alice, new Paging()).size());

		// Single and batch deletion both take the id as a string, and after both the inbox is
		// empty.
		assertEquals(true, WeiboMessages.destroyDirectMessage(context, bob, String.valueOf(inbox.get(0).id)));
		assertEquals(true, WeiboMessages.destroyDirectMessages(context, bob, String.valueOf(inbox.get(1).id)));
		assertEquals(0, WeiboMessages.getDirectMessages(context, bob, new Paging()).size());
	}

	@Test
	public void peopleFriendshipsProfilesSearchAndLinks() throws Exception {
		assertEquals(true, WeiboMessages.follow(context, alice, TestSupport.BOB_UID));
		// The same relation is seen from both sides: alice's lookup shows following, and bob's
		// lookup by alice's screen name shows followed_by.
		assertTrue(WeiboMessages.getFriendships(context, alice, TestSupport.BOB_UID).source.following);
		assertTrue(WeiboMessages.getFriendshipsByName(context, bob, "Alice").source.followed_by);
		assertArrayEquals(new long[] { Long.parseLong(TestSupport.BOB_UID) }, WeiboMessages.getFriendIds(context, alice));
		assertEquals("Bob", WeiboMessages.syncFollowings(context, alice, TestSupport.ALICE_UID, -1).users.get(0).screen_name);
		assertEquals("Bob", WeiboMessages.fetchFriendsStatuses(context, alice, -1, 200).users.get(0).screen_name);
		assertEquals("Alice", WeiboMessages.syncFollowers(context, bob, TestSupport.BOB_UID, -1).users.get(0).screen_name);
		// Following bob a second time is refused with a WeiboException carrying the server's code.
		assertEquals(20506, ((WeiboException) WeiboMessages.follow(context, alice, TestSupport.BOB_UID)).getStatusCode());
		assertEquals(true, WeiboMessages.unfollow(context, alice, TestSupport.BOB_UID));
		assertEquals(0, WeiboMessages.getFriendIds(context, alice).length);

		assertEquals("Bob", WeiboMessages.fetchProfileById(context, alice, TestSupport.BOB_UID).screen_name);
		assertEquals(TestSupport.BOB_UID, WeiboMessages.fetchProfileByName(context, alice, "Bob").user_id);
		assertEquals("Bobby", WeiboMessages.updateProfile(context, bob, "Bobby", null, "new bio").screen_name);
		assertEquals("new bio", WeiboMessages.loadCurrentProfile(context, bob).description);
		// The search for "bob" finds the account under its new screen name, Bobby.
		assertEquals("Bobby", WeiboMessages.searchUsers(context, alice, "bob", 1).get(0).screen_name);

		String shortUrl = WeiboMessages.getShortUrl(context, alice, "http://example.com/a/long/path");
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		// Redirects are not followed, so the short link's Location header can be compared with the
		// long URL.
		c.setInstanceFollowRedirects(false);
		assertEquals("http://example.com/a/long/path", c.getHeaderField("Location"));
	}

	@Test
	public void refusedTokenIsClearedAndLostConnectionIsStatusMinusOne() {
		// The server refuses this token, so the timeline call yields null and the channel's
		// accessToken is cleared.
		Channel stale = new Channel(101, alice.profile, "stale", "not-a-token", 0);
		assertNull(WeiboMessages.getFriendsTimeline(context, stale, new Paging()));
		assertNull(stale.accessToken);

		// This channel reuses bob's valid token, so only the connection can fail.
		Channel lost = new Channel(101, bob.profile, "lost", bob.accessToken, 0);
		String url = System.getProperty(Weibo.API_URL_PROPERTY);
		// The API base URL comes from this property, and nothing listens on port 1, so the send
		// fails with status -1.
		System.setProperty(Weibo.API_URL_PROPERTY, "http://127.0.0.1:1/");
		try {
			assertEquals(-1, ((WeiboException) WeiboMessages.sendStatus(context, lost, "offline")).getStatusCode());
		} finally {
			System.setProperty(Weibo.API_URL_PROPERTY, url);
		}
		// The same channel posts once the URL is restored, showing that a failed connection leaves
		// its token in place.
		assertEquals(true, WeiboMessages.sendStatus(context, lost, "online"));
	}

	/**
	 * Builds a TrendHot with only its name set, for the contains check on alice's trends.
	 */
	private static TrendHot trend(String name) {
		TrendHot t = new TrendHot();
		t.name = name;
		return t;
	}
}
