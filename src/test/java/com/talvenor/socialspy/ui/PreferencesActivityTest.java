/*
 * Tests signing in to networks from PreferencesActivity; the activity's controller is kept so the
 * intent that comes back from login can be delivered with newIntent. logIn plays the whole OAuth
 * round trip against the fake server: the preference click starts AuthActivity, and its WebView is
 * handed the server's redirect to the callback URL as the login page would send it.
 */
package com.talvenor.socialspy.ui;

import static com.talvenor.socialspy.ui.UserSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.talvenor.socialspy.NetworkFixture;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.reader.service.BaseOAuthService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private ActivityController<PreferencesActivity> settings;

	@Before
	public void openSettings() throws Exception {
		NetworkFixture.serve();
		settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
	}

	private CheckBoxPreference toggle(String key) {
		CheckBoxPreference box = (CheckBoxPreference) settings.get().findPreference(key);
		box.performClick(settings.get().getPreferenceScreen());
		return box;
	}

	/** Toggles the network on and signs in on the login screen it opens, as the login page would. */
	private CheckBoxPreference logIn(String key, BaseOAuthService reader) throws Exception {
		// Clicking an unchecked network leaves it unchecked; the click only starts the login
		// screen for that network's reader.
		assertFalse(toggle(key).isChecked());
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(reader.getClass(), intent.getSerializableExtra("reader").getClass());
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		await(() -> shadowOf(auth.webView).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(auth.webView).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header (the callback the login page
		// redirects to) can be read and given to the WebViewClient, which must claim it by
		// returning true.
		page.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(auth.webView).getWebViewClient().shouldOverrideUrlLoading(auth.webView, page.getHeaderField("Location")));
		await(auth::isFinishing);
		assertEquals(reader.getProviderName() + " authorized", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isLoggedIn());
		// AuthActivity starts the settings screen again when it finishes; that intent goes to the
		// existing controller, and the preference is looked up anew afterwards.
		settings.newIntent(shadowOf(auth).getNextStartedActivity());
		return (CheckBoxPreference) settings.get().findPreference(key);
	}

	@Test
	public void logsInWithOAuth1AndOut() throws Exception {
		assertTrue(logIn("enableTwitter", new TwitterReader()).isChecked());
		// Toggling a signed-in network off unchecks it and logs its reader out.
		assertFalse(toggle("enableTwitter").isChecked());
		assertFalse(new TwitterReader().isLoggedIn());
	}

	@Test
	public void logsInWithOAuth2() throws Exception {
		assertTrue(logIn("enableFacebook", new FacebookReader()).isChecked());
	}
}
