/*
 * Runs each network reader's fetchItems against posts served by NetworkFixture. It checks the
 * FeedItem fields, the since and token positions written back into the SourceState, and logout on
 * expired sessions. Every feed holds Ann's post, dated D1, and Bob's post, dated D2 one day later,
 * and every reader returns Bob's newer post first. readers supplies one row of expected values per
 * network, and both loop tests iterate over it.
 */
package com.talvenor.socialspy.reader;

import static org.junit.Assert.*;

import com.talvenor.socialspy.NetworkFixture;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.ui.Program;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

	private static final String PIC = "https://img.example.org/p/b.jpg", EX = "https://example.org/bob";
	/**
	 * D1 and D2 equal the timestamps used in ann and bob, 86,400,000 ms (one day) apart.
	 */
	private static final Date D1 = new Date(1393660800000L), D2 = new Date(1393747200000L);

	private static String ann(String net) {
		return NetworkFixture.post(net, "Ann Lee", "ann", "hello http://x.org/a", "2014-03-01T08:00:00Z");
	}

	/**
	 * Adds a picture field by replacing the closing brace at the end of the post's JSON. This only
	 * works if the text from NetworkFixture.post ends with "}".
	 */
	private static String bob(String net, String text, boolean picture) {
		String p = NetworkFixture.post(net, "Bob Ray", "bob", text, "2014-03-02T08:00:00Z");
		return picture ? p.replaceFirst("}$", ",\"picture\":\"" + PIC + "\"}") : p;
	}

	private static String img(String link, String src) {
		return "<a href='" + link + "'><img src='" + src + "' /></a>";
	}

	/**
	 * Serves the given posts and logs the reader in before fetching, so fetchItems sees both the
	 * feed and a session. The second argument is null.
	 */
	private static List fetch(BaseOAuthService r, SourceState s, String... posts) throws Exception {
		NetworkFixture.serve(posts);
		NetworkFixture.login(r);
		return r.fetchItems(s, null);
	}

	// reader, network, Bob's postId, link, author name, author URL, picture, image markup in body
	private static Object[][] readers() {
		// fs is the Foursquare profile base and fl the Flickr photo base. The link, author, icon
		// and image URLs below are built from them.
		String fs = "https://foursquare.com/user/bob", fl = "https://farm1.staticflickr.com/1/2_s2";
		return new Object[][] {
			{ new TwitterReader(), "twitter", "2", "https://www.twitter.com/bob/status/2", "Bob Ray", "https://www.twitter.com/bob", PIC, null },
			{ new FacebookReader(), "facebook", "2", EX, "Bob Ray", "https://www.facebook.com/bob", "https://graph.facebook.com/bob/picture?type=square", img(EX, PIC) },
			{ new TumblrReader(), "tumblr", "2", EX, "bob", "http://www.tumblr.com/bob", "http://api.tumblr.com/v2/blog/bob.tumblr.com/avatar/64", "<img src=\"" + PIC + "\">" },
			{ new FlickrReader(), "flickr", "2", fl + ".jpg", "Bob Ray", "https://www.flickr.com/photos/bob", "https://farm1.staticflickr.com/1/buddyicons/bob.jpg", img(fl + ".jpg", fl + "_n.jpg") },
			{ new VkReader(), "vk", "2", "http://vk.com/bob?w=wall97717_2", "Bob Ray", "http://www.vk.com/bob", PIC, "<img src='" + PIC + "' />" },
			{ new FoursquareReader(), "foursquare", "2", fs + "/checkin/2", "Bob Ray", fs, "https://img.example.org/p/100x100/b.jpg", img(fs + "/checkin/2", "https://img.example.org/p/original/b.jpg") },
			{ new InstagramReader(), "instagram", "2", EX, "Bob Ray", "https://instagram.com/bob", PIC, img(EX, PIC) },
			{ new YammerService(), "yammer", "2", EX, "Bob Ray", "https://www.yammer.com/users/bob", PIC, img(EX, PIC) },
			{ new LinkedInReader(), "linkedin", "UPDATE-2", EX, "Bob Ray", "https://www.linkedin.com/profile/view?id=bob", PIC, img(EX, PIC) } };
	}

	@Test
	public void eachReaderParsesItsNetworksFeed() throws Exception {
		for (Object[] c : readers()) {
			String net = (String) c[1];
			// Each network gets a fresh SourceState with id 4. That shows sourceId is copied from
			// the source into every item.
			SourceState s = new SourceState();
			s.id = 4;
			List items = fetch((BaseOAuthService) c[0], s, ann(net), bob(net, "pic", true));
			assertEquals(net, 2, items.size());
			FeedItem b = (FeedItem) items.get(0), a = (FeedItem) items.get(1);
			// Bob's fields are compared as one joined string, with the network name as the
			// message, so a failure shows which reader and which field differ.
			assertEquals(net, c[2] + "|pic|" + c[3] + "|" + c[4] + "|" + c[5] + "|" + c[6] + "|4|" + D2,
					b.postId + "|" + b.title + "|" + b.link + "|" + b.authorName + "|" + b.authorUrl + "|" + b.pictureUrl + "|" + b.sourceId + "|" + b.date);
			if (c[7] != null)
				assertTrue(net + ": " + b.body, b.body.contains((String) c[7]));
			// Flickr is left out of this check. Every other reader must turn the plain URL in
			// Ann's text into an anchor.
			if (!"flickr".equals(net))
				assertTrue(net + ": " + a.body, a.body.contains("<a href=\"http://x.org/a\">"));
			assertEquals(net, D1, a.date);
			// since moves to Bob's date, the newest one fetched.
			assertEquals(net, D2, s.since);
		}
		// This tweet has a URL in its text, and TwitterReader uses that URL as the item's link
		// instead of the status URL used for Bob.
		String tweet = NetworkFixture.post("twitter", "Ann Lee", "ann", "rye https://x.org/r", "2014-03-01T08:00:00Z");
		assertEquals("https://x.org/r", ((FeedItem) fetch(new TwitterReader(), new SourceState(), tweet).get(0)).link);
	}

	@Test
	public void eachReaderSkipsItemsNotAfterSince() throws Exception {
		for (Object[] c : readers()) {
			String net = (String) c[1];
			SourceState s = new SourceState();
			// With since set to Ann's date, her post is not after it and is dropped, leaving only
			// Bob's. since then moves on to D2.
			s.since = D1;
			List items = fetch((BaseOAuthService) c[0], s, ann(net), bob(net, "pic", true));
			assertEquals(net, 1, items.size());
			assertEquals(net, c[2], ((FeedItem) items.get(0)).postId);
			assertEquals(net, D2, s.since);
		}
	}

	@Test
	public void twitterAndYammerFetchOnlyPostsNewerThanToken() throws Exception {
		for (BaseOAuthService r : new BaseOAuthService[] { new TwitterReader(), new YammerService() }) {
			String net = r instanceof TwitterReader ? "twitter" : "yammer";
			SourceState s = new SourceState();
			// After the first fetch the token holds Bob's post id "2". With since cleared, a
			// second fetch of the same feed still returns nothing, so the token alone holds back
			// posts already read.
			assertEquals(2, fetch(r, s, ann(net), bob(net, "pic", false)).size());
			assertEquals("2", s.token);
			s.since = null;
			assertEquals(net, 0, r.fetchItems(s, null).size());
			assertEquals("2", s.token);
		}
	}

	@Test
	public void blankItemsAreSkippedButAdvanceSince() throws Exception {
		for (BaseOAuthService r : new BaseOAuthService[] { new FacebookReader(), new TumblrReader(), new VkReader() }) {
			String net = r instanceof FacebookReader ? "facebook" : r instanceof VkReader ? "vk" : "tumblr";
			SourceState s = new SourceState();
			// Bob's post has empty text. It is left out of the items, but since still moves to its
			// date, D2.
			List items = fetch(r, s, ann(net), bob(net, "", false));
			assertEquals(net, 1, items.size());
			assertEquals(net, "hello", ((FeedItem) items.get(0)).title);
			assertEquals(net, D2, s.since);
		}
	}

	@Test
	public void vkCommunityPostKeepsNoAuthorOfTheOneBefore() throws Exception {
		// Marks Ann's post as a group post. It comes second, after Bob's. Its author name and URL
		// must be null and its link the bare site, so nothing carries over from Bob's item parsed
		// just before it.
		String community = ann("vk").replaceFirst("}$", ",\"group\":true}");
		FeedItem c = (FeedItem) fetch(new VkReader(), new SourceState(), community, bob("vk", "pic", false)).get(1);
		assertEquals("hello|null|null|http://www.vk.com", c.title + "|" + c.authorName + "|" + c.authorUrl + "|" + c.link);
	}

	@Test
	public void facebookAndVkLogOutOnExpiredSession() throws Exception {
		for (BaseOAuthService r : new BaseOAuthService[] { new FacebookReader(), new VkReader() }) {
			// Both networks' posts are served on each pass. Storing "expired" under the reader's
			// key preference makes fetchItems return null and leaves the reader logged out.
			NetworkFixture.serve(ann("facebook"), ann("vk"));
			Program.prefs.edit().putString(r.getKeyPrefName(), "expired").commit();
			assertNull(r.fetchItems(new SourceState(), null));
			assertFalse(r.getProviderName(), r.isLoggedIn());
		}
	}
}
