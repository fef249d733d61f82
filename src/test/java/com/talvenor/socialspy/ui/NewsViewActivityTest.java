/*
 * Drives NewsViewActivity under Robolectric against the fake network server. Before each test,
 * three served posts (two Facebook, one Twitter) are fetched through the real readers and stored
 * in Program.postStore, and ids maps each post's title to its stored row id. Each test opens the
 * activity on one row through the "newsId" extra, then acts as a user would through menu items,
 * dialog buttons and pager moves. After every action the helpers idle the main looper through
 * await, so queued work has run before the next assertion. Network side effects are checked
 * through the toasts shown and NetworkServer.actions.
 */
package com.talvenor.socialspy.ui;

import static com.talvenor.socialspy.NetworkFixture.post;
import static com.talvenor.socialspy.ui.UserSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvenor.socialspy.NetworkFixture;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.util.NewsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.network.NetworkServer;

@RunWith(RobolectricTestRunner.class)
public class NewsViewActivityTest {

	/**
	 * Maps each title to its row id and is filled by fetch; titles must stay unique across the
	 * served posts, since a duplicate title would overwrite the earlier id.
	 */
	private final Map<String, Long> ids = new HashMap<String, Long>();
	private NewsViewActivity activity;

	@Before
	public void storeFetchedPosts() throws Exception {
		NetworkFixture.serve(post("facebook", "Ann Lee", "ann", "Older news", "2014-03-01T08:00:00Z"),
				post("facebook", "Bob Ray", "bob", "Newer news", "2014-03-02T08:00:00Z"),
				post("twitter", "Cy Fox", "cyfox", "Tweet news", "2014-03-03T08:00:00Z"));
		// Source type 1 is read with the Facebook reader and type 0 with the Twitter reader;
		// PostUpdateActivityTest uses the same numbering for Twitter.
		fetch(new FacebookReader(), 1);
		fetch(new TwitterReader(), 0);
	}

	private void fetch(BaseOAuthService reader, int type) throws Exception {
		NetworkFixture.login(reader);
		// The reader relies on the login in the line above; each fetched object is cast to
		// FeedItem and stored.
		for (Object o : reader.fetchItems(Program.postStore.getSource(type), null)) {
			Program.postStore.insertNews((FeedItem) o);
			// The rowId is read only after insertNews has run, so whatever id the insert leaves on
			// the item is what open later passes as newsId.
			ids.put(((FeedItem) o).title, ((FeedItem) o).rowId);
		}
	}

	private void open(String title) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsViewActivity.class).putExtra("newsId", ids.get(title));
		activity = Robolectric.buildActivity(NewsViewActivity.class, intent).setup().get();
		// A condition that is already true makes await idle the main looper once and return,
		// flushing the work queued during setup.
		await(() -> true);
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.viewPager);
	}

	private View page() {
		// Asks the adapter for the current item's fragment, then walks down first children until
		// it reaches the WebView (rendered post or loaded link) or the ScrollView (source view)
		// that shown reads.
		View v = ((Fragment) pager().getAdapter().instantiateItem(pager(), pager().getCurrentItem())).getView();
		while (!(v instanceof WebView || v instanceof ScrollView)) v = ((ViewGroup) v).getChildAt(0);
		return v;
	}

	/** What the current page shows: the loaded URL, the rendered HTML, or the source text. */
	private String shown() {
		View v = page();
		if (v instanceof ScrollView) return ((TextView) ((ScrollView) v).getChildAt(0)).getText().toString();
		WebView web = (WebView) v;
		return shadowOf(web).getLastLoadedUrl() != null ? shadowOf(web).getLastLoadedUrl() : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private void select(int id) throws Exception {
		// The menu item is built by UserSteps.item rather than taken from the inflated menu, so
		// only its id reaches onOptionsItemSelected.
		activity.onOptionsItemSelected(UserSteps.item(activity, id));
		await(() -> true);
	}

	private void click(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		await(() -> true);
	}

	private EditText input() {
		// The dialog's EditText is found as the first child of the dialog's custom-view frame.
		return (EditText) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	private JSONObject awaitAction(String toast) throws Exception {
		// The toast marks that the background network call has finished; only then is the recorded
		// list checked to hold exactly one action, so a second call would fail the test.
		await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		List actions = NetworkServer.actions();
		assertEquals(1, actions.size());
		return (JSONObject) actions.get(0);
	}

	@Test
	public void showsTheChosenPostAndPagesToTheNext() throws Exception {
		open("Newer news");
		// Items run newest first by the served timestamps: Tweet news at 0, Newer news at 1, Older
		// news at 2, so the opened row is item 1 and item 2 is the older Facebook post.
		assertEquals(1, pager().getCurrentItem());
		// shown() is also the assertion message, so a failure prints what the page held.
		assertTrue(shown(), shown().contains("<body>Newer news"));
		// Opening a post marks its stored row hidden.
		assertTrue(Program.postStore.getNewsById(ids.get("Newer news")).hidden);
		pager().setCurrentItem(2);
		await(() -> true);
		assertTrue(shown().contains("<body>Older news"));
	}

	@Test
	public void opensTheLinkOutsideOrInside() throws Exception {
		open("Older news");
		select(R.id.menRead);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/ann", view.getDataString());
		// With internalBrowser on, Read loads the link into the current page's WebView instead of
		// starting a viewing activity, as the null next-started activity confirms.
		Program.prefs.edit().putBoolean("internalBrowser", true).commit();
		select(R.id.menRead);
		assertEquals("https://example.org/ann", shown());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		pager().setCurrentItem(1);
		await(() -> true);
		// The loaded link stays on its own page: moving to the neighbouring item shows that post's
		// rendered HTML.
		assertTrue(shown(), shown().contains("<body>Newer news"));
	}

	@Test
	public void likesAFacebookPost() throws Exception {
		open("Older news");
		select(R.id.menLike);
		click(DialogInterface.BUTTON_POSITIVE);
		JSONObject like = awaitAction("Liked");
		assertEquals("facebook", like.get("network"));
		assertEquals("like", like.get("action"));
		assertEquals(Program.postStore.getNewsById(ids.get("Older news")).postId, like.get("post"));
	}

	@Test
	public void keepsTheCommentDraftUntilItIsPosted() throws Exception {
		open("Older news");
		// Signed out, the comment request fails with the error toast; the typed text must survive
		// that failure and the later cancel.
		new FacebookReader().logout();
		select(R.id.menComment);
		input().setText("Nice one");
		click(AlertDialog.BUTTON_POSITIVE);
		await(() -> "Error posting comment".equals(ShadowToast.getTextOfLatestToast()));
		select(R.id.menComment);
		click(AlertDialog.BUTTON_NEGATIVE);
		NetworkFixture.login(new FacebookReader());
		select(R.id.menComment);
		// The reopened dialog is prefilled with the draft the activity kept.
		assertEquals("Nice one", input().getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		JSONObject comment = awaitAction("Comment posted");
		assertEquals("comment", comment.get("action"));
		assertEquals("Nice one", comment.get("text"));
		// The draft is cleared only after a successful post.
		assertEquals(null, activity.draftComment);
	}

	@Test
	public void retweetsATweet() throws Exception {
		open("Tweet news");
		select(R.id.menRepost);
		click(DialogInterface.BUTTON_POSITIVE);
		JSONObject repost = awaitAction("Reposted");
		assertEquals("twitter", repost.get("network"));
		assertEquals("repost", repost.get("action"));
	}

	@Test
	public void keepsAndDiscards() throws Exception {
		open("Older news");
		// The cursor held before saving must be closed afterwards.
		Cursor before = activity.cursor;
		select(R.id.menSave);
		assertTrue(before.isClosed());
		assertTrue(Program.postStore.getNewsById(ids.get("Older news")).saved);
		// A second Save clears the flag again, so the item toggles saved.
		select(R.id.menSave);
		assertEquals(false, Program.postStore.getNewsById(ids.get("Older news")).saved);
	}

	@Test
	public void sharesTitleAndLink() throws Exception {
		open("Older news");
		select(R.id.menShare);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Older news - https://example.org/ann", send.getStringExtra(Intent.EXTRA_TEXT));
		// An empty title still gets the separator, so the shared text starts with " - ".
		FeedItem untitled = new FeedItem();
		untitled.title = "";
		untitled.link = "https://example.org/x";
		assertEquals(" - https://example.org/x", NewsUtils.createShareIntent(untitled).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTheSourceOnTheNextPages() throws Exception {
		open("Tweet news");
		// The item is kept and passed directly, so the checked state the activity sets on it can
		// be asserted; select would build a fresh item.
		com.actionbarsherlock.view.MenuItem item = UserSteps.item(activity, R.id.menShowSource);
		activity.onOptionsItemSelected(item);
		assertTrue(item.isChecked());
		pager().setCurrentItem(2);
		await(() -> true);
		assertTrue(page() instanceof ScrollView);
		// Pages created after the switch show the HTML source as plain text in a ScrollView,
		// starting with the doctype rather than rendered.
		assertTrue(shown().startsWith("<!DOCTYPE html>") && shown().contains("<body>Older news"));
	}
}
