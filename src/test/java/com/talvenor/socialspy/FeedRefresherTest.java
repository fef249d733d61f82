package com.talvenor.socialspy;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.InstagramReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.ui.Program;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedRefresherTest {

	private static void serve(String net) throws Exception {
		NetworkFixture.serve(NetworkFixture.post(net, "Ann Lee", "ann", "hello", "2014-03-01T08:00:00Z"),
				NetworkFixture.post(net, "Bob Ray", "bob", "hi", "2014-03-02T08:00:00Z"));
	}

	private static String storedNames() {
		Cursor c = Program.postStore.queryNews(false, false, null, false, 0);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndexOrThrow("name"))).append(";");
		c.close();
		return sb.toString();
	}

	@Test
	public void refusedSourceIsReportedAndOthersStillStored() throws Exception {
		serve("instagram");
		NetworkFixture.login(new InstagramReader());
		Program.prefs.edit().putBoolean("enableTwitter", true).putBoolean("enableInstagram", true).commit();
		RefreshResult result = new FeedRefresher().refreshAll();
		assertEquals(Arrays.asList("Twitter"), result.failedAccounts);
		assertEquals(2, result.items.size());
		assertEquals("Bob Ray;Ann Lee;", storedNames());
		assertNotNull(Program.postStore.getSource(0).lastFetch);
		assertEquals(new Date(1393747200000L), Program.postStore.getSource(6).since);
	}

	@Test
	public void resumeDuringRefreshStopsTheLoop() throws Exception {
		serve("twitter");
		NetworkFixture.login(new TwitterReader());
		// Facebook comes first; its expired session logs out, and that pref change calls resume().
		SharedPreferences.OnSharedPreferenceChangeListener stop = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (new FacebookReader().getKeyPrefName().equals(key))
					FeedRefresher.resume();
			}
		};
		Program.prefs.edit().putBoolean("enableFacebook", true).putBoolean("enableTwitter", true).putString("facebookKey", "expired").commit();
		Program.prefs.registerOnSharedPreferenceChangeListener(stop);
		RefreshResult result = new FeedRefresher().refreshAll();
		assertTrue(result.items.isEmpty() && result.failedAccounts.isEmpty());
		assertNotNull(Program.postStore.getSource(1).lastFetch);
		assertNull(Program.postStore.getSource(0).lastFetch);
		assertEquals("", storedNames());
	}
}
