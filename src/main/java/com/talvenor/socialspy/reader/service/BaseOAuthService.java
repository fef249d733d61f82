/*
 * Login takes two calls on the same instance. getAuthorizationUrl fetches and keeps a request
 * token for hasScope providers. handleCallback then exchanges the callback's code for an access
 * token and stores it in Program.prefs. After that, loadCredentials rebuilds the token from prefs,
 * and sendRequest signs each request with a freshly built scribe service.
 */
package com.talvenor.socialspy.reader.service;

import android.content.SharedPreferences;
import android.net.Uri;

import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.ui.Program;

import java.io.Serializable;
import java.util.List;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * OAuth login, token storage and request signing shared by the readers (scribe underneath).
 */
public abstract class BaseOAuthService implements FeedReader, Serializable {

	// OAuth 1.0a request token, kept from getAuthorizationUrl to handleCallback.
	private Token requestToken;

	/**
	 * Subclass settings, read again on every createService call and by the login and pref methods.
	 */
	public abstract Class getApiClass();
	public abstract String getKey();
	public abstract String getSecret();
	public abstract String getCallbackUrl();
	public abstract String getKeyPrefName();
	public abstract String getSecretPrefName();
	public abstract String getScope();
	public abstract boolean hasScope();
	public abstract String getCodeParam();
	public abstract String getProviderName();

	private OAuthService createService() {
		ServiceBuilder builder = new ServiceBuilder().provider(getApiClass()).apiKey(getKey()).apiSecret(getSecret()).callback(getCallbackUrl());
		if(getScope() != null) builder.scope(getScope());
		return builder.build();
	}

	public String getAuthorizationUrl() {
		OAuthService service = createService();
		// For hasScope false the field is set to null, so a token left from an earlier attempt is
		// not reused.
		requestToken = hasScope() ? service.getRequestToken() : null;
		return service.getAuthorizationUrl(requestToken);
	}

	public void handleCallback(Uri data) {
		Token token = createService().getAccessToken(requestToken, new Verifier(data.getQueryParameter(getCodeParam())));
		Program.prefs.edit().putString(getKeyPrefName(), token.getToken()).putString(getSecretPrefName(), token.getSecret()).commit();
	}

	public Token loadCredentials() {
		SharedPreferences prefs = Program.prefs;
		// Before login, the token string is null and the secret is empty.
		return new Token(prefs.getString(getKeyPrefName(), null), prefs.getString(getSecretPrefName(), ""));
	}

	public boolean isLoggedIn() {
		// Only the key pref is checked; the secret is not required.
		return Program.prefs.getString(getKeyPrefName(), null) != null;
	}

	public void logout() {
		Program.prefs.edit().remove(getKeyPrefName()).remove(getSecretPrefName()).commit();
	}

	public Response sendRequest(OAuthRequest request, Token token) {
		createService().signRequest(token, request);
		return request.send();
	}

	/**
	 * The first filter whose pattern finds the author name (a negated one: does not find it), or null.
	 */
	public KeywordFilter matchesRule(List filters, String name) {
		for(Object o : filters) {
			KeywordFilter filter = (KeywordFilter)o;
			// Example: a pattern that finds "Reader" in "Sam Reader" makes a plain filter match
			// (true != false) and a negated one fail (true != true). List order decides which
			// filter's id is reported.
			if(filter.pattern.matcher(name).find() != filter.negated) return filter;
		}
		return null;
	}
}
