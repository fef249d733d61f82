package com.talvenor.socialspy;

import android.net.Uri;

import com.talvenor.socialspy.reader.service.BaseOAuthService;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stub.network.NetworkServer;

/**
 * Test helper: serves posts from the networks' stand-in server and signs readers in through it.
 */
public final class NetworkFixture {

	/** A post in the stand-in's neutral form; time as "2014-03-01T08:00:00Z". */
	public static String post(String network, String author, String authorId, String text, String time) {
		return String.format("{\"network\":\"%s\",\"author\":\"%s\",\"authorId\":\"%s\",\"text\":\"%s\",\"time\":\"%s\",\"link\":\"https://example.org/%s\"}",
				network, author, authorId, text, time, authorId);
	}

	/** Starts (or restarts) the stand-in with these posts; the signed-in user is "Sam Reader". */
	public static void serve(String... posts) throws Exception {
		StringBuilder json = new StringBuilder("{\"user\":{\"author\":\"Sam Reader\",\"authorId\":\"1001\"},\"posts\":[");
		for (int i = 0; i < posts.length; i++)
			json.append(i > 0 ? "," : "").append(posts[i]);
		NetworkServer.start(new ByteArrayInputStream(json.append("]}").toString().getBytes("UTF-8")));
	}

	/** Signs the reader in as AuthActivity's page would: authorize, then hand the callback URL to the reader. */
	public static void login(BaseOAuthService reader) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(reader.getAuthorizationUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String callback = connection.getHeaderField("Location");
		connection.disconnect();
		reader.handleCallback(Uri.parse(callback));
	}
}
