/*
 * Drives MainActivity under Robolectric through the list, the menus, search, swipe, refresh and
 * the licensing flow. It checks the database in Program.postStore, preferences, started intents,
 * toasts, dialogs and notifications. Before each test, init resets Program's static flags and
 * registers the Contacts provider. Most interactions post work to the main looper, so helpers call
 * idle before results are checked. Refresh tests start the UpdateService the activity asked for,
 * let it run against posts served by NetworkFixture, and wait in finish until it stops itself.
 */
package com.talvenor.socialspy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talvenor.socialspy.FeedRefresher;
import com.talvenor.socialspy.NetworkFixture;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.receiver.ServiceReceiver;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.service.UpdateService;

import stub.network.NetworkServer;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * start sets both c and a, and every helper that touches the list or menus uses them, so start
	 * must run first.
	 */
	private ActivityController<MainActivity> c;
	private MainActivity a;

	@Before
	public void init() {
		// Program's flags are static, so they are reset here. Tests that need the welcome dialog
		// or update scheduling set ready to true themselves.
		Program.ready = false;
		Program.sourceViewEnabled = false;
		// Registers the Contacts class below under the contacts authority, so the author menu's
		// contact lookup receives its fixed rows.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
	}

	private MainActivity start() {
		c = Robolectric.buildActivity(MainActivity.class).setup();
		return a = c.get();
	}

	/**
	 * age only grows from one item call to the next, so each item's age offset is larger than the
	 * one before.
	 */
	private static long age;

	// Each item is a minute older than the one before, so rows keep insertion order.
	static FeedItem item(String author, String title, boolean kept) {
		FeedItem i = new FeedItem();
		i.sourceId = Program.postStore.getSource(0).id;
		i.authorName = author;
		i.authorUrl = "https://www.twitter.com/" + author.replace(" ", "");
		i.title = title;
		i.link = "https://example.org/" + title.replace(" ", "");
		// age is incremented before the multiplication. The first item is 60,000 ms old, the
		// second 120,000 ms, and so on.
		i.date = new Date(System.currentTimeMillis() - 60000 * ++age);
		i.saved = kept;
		Program.postStore.insertNews(i);
		return i;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so clicks, dialogs and list refreshes take
		// effect before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	// Taps the row's post (imgMenu) or author (imgUserMenu) menu button.
	private AlertDialog openMenu(FeedItem i, int button) {
		// Only rows currently laid out are children of the list, so the item must be on screen. If
		// no row has that id, nothing is clicked and the dialog returned may be an older one.
		for (int k = 0; k < a.listView.getChildCount(); k++)
			if (a.listView.getItemIdAtPosition(k) == i.rowId)
				a.listView.getChildAt(k).findViewById(button).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Returns the position of the menu entry with this id in the dialog's list, or -1 when the
	 * dialog does not offer it.
	 */
	private static int indexOf(AlertDialog d, int id) {
		ListAdapter l = d.getListView().getAdapter();
		for (int n = 0; n < l.getCount(); n++)
			if (((MenuItem) l.getItem(n)).getItemId() == id)
				return n;
		return -1;
	}

	private void context(FeedItem i, int button, int id) {
		AlertDialog d = openMenu(i, button);
		shadowOf(d).clickOnItem(indexOf(d, id));
		idle();
	}

	private int rows() {
		// Counts the adapter's rows, whether or not they are laid out.
		return a.listView.getCount();
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns, so each started intent is seen
		// once. It returns null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String toast() {
		// Only the most recent toast is returned. Earlier toasts need ShadowToast.showedToast.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listShowsStoredItemsOrEmptyText() {
		start();
		assertEquals(0, rows());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_layout).getVisibility());
		assertEquals(a.getString(R.string.no_news), emptyText());
		item("Ann Lee", "hello", false);
		// The list is read when the activity resumes, so an item inserted after start appears only
		// after a pause and resume.
		c.pause().resume();
		assertEquals(1, rows());
		View row = a.listView.getAdapter().getView(0, null, a.listView);
		assertEquals("hello", ((TextView) row.findViewById(R.id.tvText)).getText().toString());
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tvSource)).getText().toString());
	}

	@Test
	public void firstRunDialogOpensNetworkSettingsOnce() {
		Program.ready = true;
		start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.welcome), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent i = started();
		assertEquals(PreferencesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("auth", i.getStringExtra("screenKey"));
		// The positive button clears firstRun. A second activity then shows no new welcome dialog,
		// and the latest dialog is still d.
		assertFalse(Program.prefs.getBoolean("firstRun", true));
		Program.ready = true;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void twitter(String... posts) throws Exception {
		NetworkFixture.serve(posts);
		NetworkFixture.login(new TwitterReader());
		// The reader is logged in and its source enabled, so a refresh fetches the served posts
		// through Twitter.
		Program.prefs.edit().putBoolean("enableTwitter", true).commit();
	}

	private static final String ANN = NetworkFixture.post("twitter", "Ann Lee", "ann", "first", "2014-03-01T08:00:00Z");
	private static final String BOB = NetworkFixture.post("twitter", "Bob Stone", "bob", "second", "2014-03-01T09:00:00Z");

	// Starts the UpdateService the app asked for; it works on its own thread.
	private static UpdateService startService() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.talvenor.socialspy.action.START_UPDATE", i.getAction());
		// create and then startCommand with flags 0 and start id 1. The actual work continues on
		// the service's own thread.
		return Robolectric.buildService(UpdateService.class, i).create().startCommand(0, 1).get();
	}

	// Waits for the service to finish and delivers its broadcasts.
	private static void finish(UpdateService s) throws Exception {
		// Polls up to 500 times at 20 ms intervals, about 10 seconds, before idling the main
		// looper.
		for (int n = 0; n < 500 && !shadowOf(s).isStoppedBySelf(); n++)
			Thread.sleep(20);
		idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Reads the title from the posted notification with this id. It throws if no notification has
	 * that id.
	 */
	private static String title(int id) {
		return notifications().getNotification(id).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void refreshShowsNewItemsAndNotifiesEach() throws Exception {
		twitter(ANN, BOB);
		start();
		menu(R.id.menRefresh);
		finish(startService());
		assertEquals(2, rows());
		assertEquals("2 news items found", toast());
		// Three notifications: a summary under id 57895 and one per item from 57896 upwards, with
		// Bob's newer post first.
		assertEquals(3, notifications().size());
		assertEquals("2 news items found", title(57895));
		assertEquals("Bob Stone", title(57896));
		assertEquals("Ann Lee", title(57897));
	}

	@Test
	public void refreshReportsFailedSourceAndNotifiesOneItem() throws Exception {
		twitter(ANN);
		Program.prefs.edit().putBoolean("enableFacebook", true).commit();
		start();
		a.onRefresh();
		finish(startService());
		// showedToast searches all toasts. The count toast is followed by the failed-source toast,
		// which is the latest one.
		assertTrue(ShadowToast.showedToast("1 news items found"));
		assertEquals("Sources not processed: Facebook", toast());
		assertEquals(1, notifications().size());
		// With a single item no per-item notification is posted. The summary uses the singular and
		// carries the author as its text.
		assertEquals("1 news item found", title(57895));
		assertEquals("Ann Lee", notifications().getNotification(57895).extras.getString(Notification.EXTRA_TEXT));
		// lastFetch is recorded even for Facebook, the source that failed. Twitter's since becomes
		// Ann's post time.
		assertNotNull(Program.postStore.getSource(1).lastFetch);
		assertEquals(new Date(1393660800000L), Program.postStore.getSource(0).since);
	}

	// The stand-in's requests wait while the test holds its lock, so Stop lands during Twitter's fetch.
	@Test
	public void refreshWhileUpdatingStopsBeforeNextSource() throws Exception {
		twitter(ANN);
		Program.prefs.edit().putBoolean("enableFlickr", true).commit();
		start();
		menu(R.id.menRefresh);
		UpdateService s;
		synchronized (NetworkServer.class) {
			s = startService();
			// Waits up to 500 × 10 ms for a dispatcher thread to be BLOCKED, so a request is known
			// to be in flight before the second Refresh is sent.
			for (int n = 0; n < 500 && !serverBlocked(); n++)
				Thread.sleep(10);
			idle();
			menu(R.id.menRefresh);
		}
		// Once the lock is released, Twitter's fetch finishes. The outcome is the stopping toast
		// and Twitter's single item.
		finish(s);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.stopping)));
		assertEquals("1 news items found", toast());
		assertEquals(1, rows());
	}

	/**
	 * Scans every live thread for one whose name starts with HTTP-Dispatcher and whose state is
	 * BLOCKED.
	 */
	private static boolean serverBlocked() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("HTTP-Dispatcher") && t.getState() == Thread.State.BLOCKED)
				return true;
		return false;
	}

	@Test
	public void serviceReceiverSchedulesAndStartsUpdates() {
		Application app = RuntimeEnvironment.getApplication();
		// The interval is stored as text in minutes. "30" gives a repeating alarm of 30 × 60,000 =
		// 1,800,000 ms.
		Program.prefs.edit().putString("updateInterval", "30").commit();
		new ServiceReceiver().onReceive(app, new Intent("com.talvenor.socialspy.action.SCHEDULE_UPDATE"));
		ShadowAlarmManager.ScheduledAlarm al = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(30 * 60000L, al.getIntervalMs());
		assertEquals("com.talvenor.socialspy.action.START_UPDATE", shadowOf(al.operation).getSavedIntent().getAction());
		Intent start = new Intent("com.talvenor.socialspy.action.START_UPDATE");
		new ServiceReceiver().onReceive(app, start);
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Setting wifiOnly, and then turning autoUpdate off, each stops a START_UPDATE broadcast
		// from starting the service.
		Program.prefs.edit().putBoolean("wifiOnly", true).commit();
		new ServiceReceiver().onReceive(app, start);
		assertNull(shadowOf(app).getNextStartedService());
		Program.prefs.edit().putBoolean("wifiOnly", false).putBoolean("autoUpdate", false).commit();
		new ServiceReceiver().onReceive(app, start);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void authorMenuAddsNameToFilterOnce() {
		// The toast text shows that filterType "2" means blacklist. The name is appended after ",
		// ", and adding it a second time leaves the list unchanged.
		Program.prefs.edit().putString("filterType", "2").commit();
		FeedItem i = item("Ann Lee", "hello", false);
		start();
		context(i, R.id.imgUserMenu, R.id.menFilterUser);
		assertEquals(", Ann Lee", Program.prefs.getString("filterKeywords", null));
		assertEquals("Name added to filter list (blacklist).", toast());
		context(i, R.id.imgUserMenu, R.id.menFilterUser);
		assertEquals(", Ann Lee", Program.prefs.getString("filterKeywords", null));
		assertEquals("Name is already in filter list (blacklist).", toast());
	}

	private static String authors() {
		// Collects the author names in the order queryNews returns them, each followed by ";".
		Cursor cur = Program.postStore.queryNews(false, false, null, true, 0);
		StringBuilder b = new StringBuilder();
		while (cur.moveToNext())
			b.append(cur.getString(cur.getColumnIndex("name"))).append(";");
		cur.close();
		return b.toString();
	}

	// The keywords as the author menu leaves them.
	@Test
	public void refreshKeepsWhitelistedAndDropsBlacklistedAuthors() throws Exception {
		twitter(ANN, BOB);
		// filterType "1" keeps only the listed authors and "2" drops them. resetSync removes
		// unsaved news and the sync positions, so the second refresh fetches both posts again.
		Program.prefs.edit().putString("filterKeywords", ", Ann Lee").putString("filterType", "1").commit();
		new FeedRefresher().refreshAll();
		assertEquals("Ann Lee;", authors());
		Program.postStore.resetSync();
		Program.prefs.edit().putString("filterType", "2").commit();
		new FeedRefresher().refreshAll();
		assertEquals("Bob Stone;", authors());
	}

	@Test
	public void openingPostShowsViewerOrSourceLink() {
		FeedItem i = item("Ann Lee", "hello", false);
		start();
		// A click marks the item hidden and opens NewsViewActivity with its row id. With
		// openSource set, the same click instead views the item's link.
		a.listView.performItemClick(null, 0, i.rowId);
		Intent v = started();
		assertEquals(NewsViewActivity.class.getName(), v.getComponent().getClassName());
		assertEquals(i.rowId, v.getLongExtra("newsId", 0));
		assertTrue(Program.postStore.getNewsById(i.rowId).hidden);
		Program.prefs.edit().putBoolean("openSource", true).commit();
		a.listView.performItemClick(null, 0, i.rowId);
		v = started();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals(i.link, v.getDataString());
	}

	@Test
	public void removeDeletesAtOnceOrAfterConfirmingWhenKept() {
		FeedItem plain = item("Ann Lee", "one", false), kept = item("Bob Stone", "two", true);
		start();
		// An unsaved item is deleted at once. A kept item waits until the confirmation dialog's
		// positive button is pressed.
		context(plain, R.id.imgMenu, R.id.menRemove);
		assertNull(Program.postStore.getNewsById(plain.rowId));
		assertEquals(1, rows());
		context(kept, R.id.imgMenu, R.id.menRemove);
		assertNotNull(Program.postStore.getNewsById(kept.rowId));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(Program.postStore.getNewsById(kept.rowId));
		assertEquals(0, rows());
	}

	private void swipe(int pos) {
		View row = a.listView.getChildAt(pos);
		// The gesture runs along the row's vertical centre, from x = 5 to the list width minus 5.
		// Down, move and up make a left-to-right swipe across almost the whole list.
		int y = row.getTop() + row.getHeight() / 2, w = a.listView.getWidth();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, w - 5}, {MotionEvent.ACTION_UP, w - 5}})
			a.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
		idle();
	}

	@Test
	public void swipeRemovesWithUndoOrForGoodOnStop() {
		FeedItem first = item("Ann Lee", "one", false);
		item("Bob Stone", "two", false);
		start();
		swipe(0);
		assertEquals(1, rows());
		// The undo bar is a popup whose first child is the message and whose second child is the
		// undo button.
		LinearLayout bar = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(a.getString(R.string.item_removed), ((TextView) bar.getChildAt(0)).getText().toString());
		bar.getChildAt(1).performClick();
		idle();
		assertEquals(2, rows());
		swipe(0);
		// The swiped row stays in the database until the activity stops, when the pending removal
		// is carried out.
		assertNotNull(Program.postStore.getNewsById(first.rowId));
		c.pause().stop();
		assertNull(Program.postStore.getNewsById(first.rowId));
	}

	/**
	 * Answers contact queries with one column taken from the projection. With no selection
	 * arguments it returns the id 7. With exactly the patterns %Ann% and %Lee% it returns the key
	 * ann-key. Any other author gets an empty cursor, which leaves View contact out of that
	 * author's menu.
	 */
	public static class Contacts extends ContentProvider {
		public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
			MatrixCursor m = new MatrixCursor(p);
			if (args == null)
				m.addRow(new Object[] {7});
			else if (args.length == 2 && args[0].equals("%Ann%") && args[1].equals("%Lee%"))
				m.addRow(new Object[] {"ann-key"});
			return m;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void authorMenuOpensProfileContactAndPosts() {
		FeedItem ann = item("Ann Lee", "one", false), bob = item("Bob Stone", "two", false);
		start();
		context(ann, R.id.imgUserMenu, R.id.menViewProfile);
		assertEquals(ann.authorUrl, started().getDataString());
		context(ann, R.id.imgUserMenu, R.id.menViewContact);
		assertEquals("content://com.android.contacts/contacts/7", started().getDataString());
		assertEquals(-1, indexOf(openMenu(bob, R.id.imgUserMenu), R.id.menViewContact));
		context(bob, R.id.imgUserMenu, R.id.menSearchUserPosts);
		// Searching Bob's posts leaves only his row and reports the count in a toast.
		assertEquals(1, rows());
		assertEquals("1 items found", toast());
	}

	private void search(String q) {
		// The query reaches the running activity as a new ACTION_SEARCH intent.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
		idle();
	}

	private String emptyText() {
		// Reads the text of the list's empty view, which changes between the no-news and
		// search-not-found messages.
		return ((TextView) a.findViewById(android.R.id.empty)).getText().toString();
	}

	@Test
	public void searchFiltersListAndBackClearsIt() {
		item("Ann Lee", "kittens", false);
		item("Bob Stone", "dogs", false);
		start();
		search("kitten");
		assertEquals(1, rows());
		assertEquals("1 items found", toast());
		search("zebra");
		assertEquals(0, rows());
		assertEquals(a.getString(R.string.search_not_found), emptyText());
		// Back first clears the active search and restores both rows. It is consumed, returning
		// true, and does not finish the activity.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, rows());
		assertFalse(a.isFinishing());
	}

	@Test
	public void helpAboutFeedbackAndRate() {
		start();
		menu(R.id.menHelp);
		Intent i = started();
		assertEquals(ShowHtmlActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("file:///android_asset/help.html", i.getStringExtra("url"));
		menu(R.id.menAbout);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) d.findViewById(R.id.tvVersion)).getText().toString());
		menu(R.id.menFeedback);
		i = started();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("contact@company.example", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		menu(R.id.menRate);
		assertEquals("market://details?id=com.talvenor.socialspy", started().getDataString());
		String web = "http://play.google.com/store/apps/details?id=com.talvenor.socialspy";
		// A browser is registered for the web store URL and activity checking is turned on. The
		// market URL then resolves to nothing, and Rate falls back to the web link.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = ri.activityInfo.name = "browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), ri);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(R.id.menRate);
		assertEquals(web, started().getDataString());
	}

	@Test
	public void removeAllShownOnlyWithSourceViewAndKeepsKeptItems() {
		item("Ann Lee", "one", false);
		FeedItem kept = item("Bob Stone", "two", true);
		start();
		RoboMenu m = new RoboMenu(a);
		// Each call fills a fresh RoboMenu, so the visibility reflects sourceViewEnabled at that
		// moment.
		a.onCreateOptionsMenu(m);
		assertFalse(m.findItem(R.id.menRemoveAll).isVisible());
		Program.sourceViewEnabled = true;
		m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		assertTrue(m.findItem(R.id.menRemoveAll).isVisible());
		menu(R.id.menRemoveAll);
		// Remove all deletes the unsaved row and keeps the saved one.
		assertEquals(1, rows());
		assertEquals(kept.rowId, a.listView.getItemIdAtPosition(0));
	}

	@Test
	public void unlicensedAppOnlySchedulesUpdates() {
		assertFalse(Program.licensed);
		Program.ready = true;
		Program.prefs.edit().putBoolean("firstRun", false).commit();
		start();
		// With ready set and firstRun already done, five seconds of looper time lead to a
		// SCHEDULE_UPDATE broadcast and no license activity, because licensed is false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.talvenor.socialspy.action.SCHEDULE_UPDATE", b.getAction());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void licensedCheckRunsDailyUnlessConfirmedWithinAWeek() {
		start();
		Program.licensed = true;
		LicenseCheckRunnable r = new LicenseCheckRunnable(a);
		r.run();
		// The first run stores a positive latency and starts nothing. Moving latency back two days
		// (2 × 86,400,000 ms) makes the next run start the license activity with request code 2. A
		// result of 0 records lag, and the run after that starts nothing.
		assertTrue(Program.prefs.getLong("latency", 0) > 0);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		Program.prefs.edit().putLong("latency", System.currentTimeMillis() - 2 * 86400000L).commit();
		r.run();
		ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, f.requestCode);
		assertEquals("com.talvenor.socialspy.license", f.intent.getComponent().getPackageName());
		shadowOf(a).receiveResult(f.intent, 0, null);
		assertTrue(Program.prefs.getLong("lag", 0) > 0);
		r.run();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	private String keepTitle(FeedItem i) {
		AlertDialog d = openMenu(i, R.id.imgMenu);
		// The Keep entry's title follows the saved flag: Keep when the item is unsaved, Discard
		// when it is saved.
		return ((MenuItem) d.getListView().getAdapter().getItem(indexOf(d, R.id.menSave))).getTitle().toString();
	}

	@Test
	public void keepTogglesSavedFlagAndMenuTitle() {
		FeedItem i = item("Ann Lee", "one", false);
		start();
		assertEquals("Keep", keepTitle(i));
		context(i, R.id.imgMenu, R.id.menSave);
		assertTrue(Program.postStore.getNewsById(i.rowId).saved);
		assertEquals("Discard", keepTitle(i));
		// A long click on the row switches the saved flag back off.
		a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, a.listView.getChildAt(0), 0, i.rowId);
		assertFalse(Program.postStore.getNewsById(i.rowId).saved);
	}
}
