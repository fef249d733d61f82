/*
 * Tests PostUpdateActivity as MainActivity launches it. Setup signs in to Twitter and Facebook on
 * an empty fake server, picks the Post item in MainActivity and builds the posting activity from
 * the intent MainActivity started for a result. Sending only validates the form and finishes with
 * a result. The test hands that result back to MainActivity, after which the updates reach the
 * networks, as the toasts and recorded actions show.
 */
package com.talvenor.socialspy.ui;

import static com.talvenor.socialspy.ui.UserSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvenor.socialspy.NetworkFixture;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.TwitterReader;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.network.NetworkServer;

@RunWith(RobolectricTestRunner.class)
public class PostUpdateActivityTest {

	private MainActivity main;
	private Intent request;
	private PostUpdateActivity post;

	@Before
	public void openFromMain() throws Exception {
		NetworkFixture.serve();
		NetworkFixture.login(new TwitterReader());
		NetworkFixture.login(new FacebookReader());
		Program.ready = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(UserSteps.item(main, R.id.menPost));
		// The request intent is kept because receiveResult must later be given the same request.
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		post = Robolectric.buildActivity(PostUpdateActivity.class, request).setup().get();
	}

	private void type(String text) {
		((EditText) post.findViewById(R.id.edMessage)).setText(text);
	}

	private void check(int box) {
		((CheckBox) post.findViewById(box)).setChecked(true);
	}

	private void send() {
		// The send action is the menu item with id menSave.
		post.onOptionsItemSelected(UserSteps.item(post, R.id.menSave));
	}

	@Test
	public void postsToTheChosenNetworks() throws Exception {
		type("Hello all");
		// The counter shows characters left: 140 minus the 9 characters of "Hello all" gives 131.
		assertEquals("131", ((TextView) post.findViewById(R.id.tvMessage)).getText().toString());
		// With only Twitter and Facebook signed in, the VK box is disabled.
		assertFalse(post.findViewById(R.id.cbVK).isEnabled());
		check(R.id.cbTwitter);
		check(R.id.cbFacebook);
		send();
		ShadowActivity result = shadowOf(post);
		assertTrue(post.isFinishing());
		// The posting activity's result code and intent are passed back to main by hand, as the
		// system would deliver them.
		shadowOf(main).receiveResult(request, result.getResultCode(), result.getResultIntent());
		await(() -> ShadowToast.showedToast("Update posted to Twitter") && ShadowToast.showedToast("Update posted to Facebook"));
		assertEquals(2, NetworkServer.actions().size());
		// Each network records one action; its action and text fields are joined so that both are
		// compared at once.
		for (Object o : NetworkServer.actions())
			assertEquals("update Hello all", ((JSONObject) o).get("action") + " " + ((JSONObject) o).get("text"));
		// Reading the Twitter timeline back shows the update as the newest item, authored by the
		// signed-in user the fake server posts as.
		List fetched = new TwitterReader().fetchItems(Program.postStore.getSource(0), null);
		assertEquals("Hello all", ((FeedItem) fetched.get(0)).title);
		assertEquals("Sam Reader", ((FeedItem) fetched.get(0)).authorName);
	}

	@Test
	public void refusesAnEmptyMessageOrNoNetwork() throws Exception {
		// A message of only whitespace counts as empty.
		type("   ");
		check(R.id.cbTwitter);
		send();
		assertEquals("Type a message to post", ShadowToast.getTextOfLatestToast());
		type("Hello");
		((CheckBox) post.findViewById(R.id.cbTwitter)).setChecked(false);
		send();
		assertEquals("Please select a network", ShadowToast.getTextOfLatestToast());
		// Neither refusal finishes the activity, so the user can correct the form.
		assertFalse(post.isFinishing());
	}
}
