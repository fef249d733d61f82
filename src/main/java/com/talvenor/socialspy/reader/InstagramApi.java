/*
 * Gives scribe the Instagram OAuth 2 endpoints. The authorize URL carries the client id, the
 * encoded callback and, when set, the encoded scope; the code is exchanged for a token by POST,
 * and the reply is read as JSON.
 */
package com.talvenor.socialspy.reader;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;
import org.scribe.utils.OAuthEncoder;

/** Instagram OAuth 2 endpoints for scribe. */
public final class InstagramApi extends DefaultApi20 {

	@Override
	public String getAccessTokenEndpoint() {
		return "https://api.instagram.com/oauth/access_token?grant_type=authorization_code";
	}

	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}

	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		String url = String.format("https://api.instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=code", config.getApiKey(), OAuthEncoder.encode(config.getCallback()));
		// Example: with scope "basic", "&scope=basic" is appended.
		if(config.hasScope()) url += "&scope=" + OAuthEncoder.encode(config.getScope());
		return url;
	}
}
