/*
 * Checks the DAO held in Program.postStore under Robolectric: news queries with their flags,
 * search text and excluded row, trimming, sync reset, source and setting round trips, and date
 * parsing from cursors. Rows come from news, which always inserts into source 0. Each item is
 * dated a whole number of days after T0, so the day argument also fixes the order the queries
 * return.
 */
package com.talvenor.socialspy.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.ui.Program;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialSpyDaoTest {

	/**
	 * DAY is 24 × 60 × 60 × 1000 ms. T0 is a fixed epoch-millisecond base, so every date in these
	 * tests is independent of the clock.
	 */
	private static final long DAY = 86400000L, T0 = 1393660800000L;

	/**
	 * Because DAY is a long, day * DAY is computed in long and does not overflow. day may be
	 * negative: -1 gives T0 minus one day. The postId is "p" plus the day, so day 3 gives "p3".
	 */
	private static FeedItem news(String name, String title, int day, boolean saved, boolean hidden) {
		FeedItem item = new FeedItem();
		item.sourceId = Program.postStore.getSource(0).id;
		item.postId = "p" + day;
		item.authorName = name;
		item.title = title;
		item.body = "body " + title;
		item.date = new Date(T0 + day * DAY);
		item.saved = saved;
		item.hidden = hidden;
		Program.postStore.insertNews(item);
		return item;
	}

	/**
	 * Reads the name column of every row in cursor order and then closes the cursor, so each call
	 * needs a fresh cursor.
	 */
	private static List names(Cursor c) {
		List l = new ArrayList();
		while (c.moveToNext())
			l.add(c.getString(c.getColumnIndexOrThrow("name")));
		c.close();
		return l;
	}

	private static List asList(Object... a) {
		return java.util.Arrays.asList(a);
	}

	@Test
	public void queryNewsConditionsAndOrder() {
		SocialSpyDao dao = Program.postStore;
		// The items are inserted on days 1, 3 and 2. The first expectation therefore shows results
		// ordered newest first, not in insertion order.
		news("Old", "plain", 1, true, false);
		news("Read", "plain", 3, false, true);
		FeedItem quoted = news("Quote", "it's \"odd\"", 2, false, false);
		assertEquals(asList("Read", "Quote", "Old"), names(dao.queryNews(false, false, null, true, 0)));
		// The expected lists show that the first flag keeps only saved rows and the second drops
		// hidden ones. The text argument must match a title containing both an apostrophe and a
		// double quote. Passing quoted.rowId leaves out exactly that one row.
		assertEquals(asList("Old"), names(dao.queryNews(true, false, null, false, 0)));
		assertEquals(asList("Quote", "Old"), names(dao.queryNews(false, true, null, true, 0)));
		assertEquals(asList("Quote"), names(dao.queryNews(false, true, "it's \"odd", true, 0)));
		assertEquals(asList("Read", "Old"), names(dao.queryNews(false, false, null, true, (int) quoted.rowId)));
		assertEquals(asList("Old"), names(dao.queryNews(true, true, "plain", false, 0)));
	}

	@Test
	public void newsWithoutDateLoads() {
		FeedItem item = news("Undated", "t", 1, false, false);
		// Clearing the date and writing the item back stores a row with no date. getNewsById must
		// then load it with a null date instead of failing.
		item.date = null;
		Program.postStore.updateNews(item);
		FeedItem got = Program.postStore.getNewsById(item.rowId);
		assertEquals("Undated", got.authorName);
		assertNull(got.date);
	}

	@Test
	public void trimNewsKeepsNewest300UnsavedAndAllSaved() {
		// The saved item is dated before all the others, so by age alone it would be the first
		// removed. The 301 unsaved items, days 0 to 300, are one over the limit of 300, and day 0
		// is the oldest. After trimming, 300 unsaved items plus the saved one give 301 rows.
		news("Kept", "saved", -1, true, false);
		for (int i = 0; i < 301; i++)
			news(i == 0 ? "Oldest" : "N", "t", i, false, false);
		Program.postStore.trimNews();
		List all = names(Program.postStore.queryNews(false, false, null, false, 0));
		assertEquals(301, all.size());
		assertTrue(all.contains("Kept"));
		assertFalse(all.contains("Oldest"));
	}

	@Test
	public void resetSyncDropsUnsavedNewsAndSourcePositions() {
		SocialSpyDao dao = Program.postStore;
		news("Saved", "a", 1, true, false);
		news("Other", "b", 2, false, false);
		// since and token are the per-source sync positions. lastFetch is also set, so the test
		// can show that resetSync leaves it unchanged.
		SourceState s = dao.getSource(0);
		s.since = new Date(T0);
		s.lastFetch = new Date(T0);
		s.token = "42";
		dao.updateSource(s);
		dao.resetSync();
		assertEquals(asList("Saved"), names(dao.queryNews(false, false, null, false, 0)));
		s = dao.getSource(0);
		assertNull(s.since);
		assertNull(s.token);
		assertEquals(new Date(T0), s.lastFetch);
	}

	@Test
	public void sourceRoundTrip() {
		SocialSpyDao dao = Program.postStore;
		// getSource looks a source up by its type number, and getSourceById by its row id. Type 1
		// is named Facebook and type 2 has no row. Type 9 must keep its type and the name
		// Vkontakte after the round trip.
		assertEquals("Facebook", dao.getSource(1).name);
		assertNull(dao.getSource(2));
		SourceState s = dao.getSource(9);
		s.accessToken = "tok";
		s.accessSecret = "sec";
		s.userId = "u1";
		s.token = "77";
		s.offset = 30;
		s.muted = true;
		s.needsRefresh = true;
		s.enabled = false;
		// since and lastFetch are given different values, so a swap between their columns would
		// fail the assertions below.
		s.since = new Date(T0 + 1000);
		s.lastFetch = new Date(T0 + DAY);
		dao.updateSource(s);
		SourceState got = dao.getSourceById(s.id);
		assertEquals(9, got.type);
		assertEquals("Vkontakte", got.name);
		// Joining the five fields lets one assertion compare them all and show them side by side
		// when it fails.
		assertEquals("tok|sec|u1|77|30", got.accessToken + "|" + got.accessSecret + "|" + got.userId + "|" + got.token + "|" + got.offset);
		assertTrue(got.muted && got.needsRefresh && !got.enabled);
		assertEquals(s.since, got.since);
		assertEquals(s.lastFetch, got.lastFetch);
		assertNull(dao.getSourceById(999));
	}

	@Test
	public void settingsInsertThenUpdate() {
		SocialSpyDao dao = Program.postStore;
		// getSetting returns null for a key that was never set. The second setSetting on the same
		// key must update the existing value, so the later value is the one read back.
		assertNull(dao.getSetting("facebookUserId"));
		dao.setSetting("facebookUserId", "1001");
		dao.setSetting("facebookUserId", "1002");
		assertEquals("1002", dao.getSetting("facebookUserId"));
	}

	@Test
	public void readDatePadsShortFormsAndNullsBadText() {
		// MatrixCursor supplies raw cell text without a database, so readDate is tested on its
		// own. A null cell and unparseable text both give null. A date without a time, or a time
		// without seconds, is completed with zeros.
		MatrixCursor c = new MatrixCursor(new String[] { "d" });
		c.addRow(new Object[] { null });
		c.addRow(new Object[] { "2014-03-01" });
		c.addRow(new Object[] { "2014-03-01 08:30" });
		c.addRow(new Object[] { "2014-03-01 08:30:15" });
		c.addRow(new Object[] { "soon" });
		String[] want = { null, "2014-03-01 00:00:00", "2014-03-01 08:30:00", "2014-03-01 08:30:15", null };
		for (String w : want) {
			c.moveToNext();
			Date d = SocialSpyDao.readDate(c, "d");
			// dateFormat2 turns each parsed Date back into text in the full form the expected
			// strings use, so the two can be compared as strings.
			assertEquals(w, d == null ? null : SocialSpyDao.dateFormat2.format(d));
		}
	}
}
