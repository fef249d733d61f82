/*
 * Reads share updates from the LinkedIn network feed and turns each into a FeedItem, working in
 * milliseconds throughout, unlike the other readers. Each update is skipped unless newer than
 * state.since. It then moves the cursor and has its author matched against the rules, and its
 * text, link and image come from the current share. hasScope true sends login through the
 * request-token step, with the verifier returned as oauth_verifier.
 */
package com.talvenor.socialspy.reader;

import android.util.Log;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.LinkedInApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class LinkedInReader extends BaseOAuthService {

	@Override
	public Class getApiClass() {
		return LinkedInApi.class;
	}

	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.linkedin.com/v1/people/~/network/updates?type=SHAR&format=json");
		// after is sent in milliseconds, matching the millisecond timestamp read back below.
		if(state.since != null) request.addQuerystringParameter("after", String.valueOf(state.since.getTime()));
		
		Token creds = loadCredentials();
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		// A reply without a values array is treated as an empty list instead of throwing.
		JSONArray array = new JSONObject(json).optJSONArray("values");
		if(array == null) array = new JSONArray();
		
		Date dateLast = state.since;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				JSONObject retObj = array.getJSONObject(i);
				
				Date date = new Date(retObj.getLong("timestamp"));
				
				if(state.since != null && !date.after(state.since))
					continue;
				
				// Moved before the rule check, so filtered-out updates still advance the cursor.
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				JSONObject personObj = retObj.getJSONObject("updateContent").getJSONObject("person");
				String authorName = (personObj.optString("firstName") + " " + personObj.optString("lastName")).trim();
				
				KeywordFilter matchedRule = null;
				if(rules != null){
					matchedRule = matchesRule(rules, authorName);
					if(matchedRule == null) continue;
				}
				
				String authorUrl = null;
				JSONObject profileObj = personObj.optJSONObject("siteStandardProfileRequest");
				if(profileObj != null) authorUrl = profileObj.optString("url", null);
				
				// An update whose person has no currentShare throws here and counts as an error.
				JSONObject shareObj = personObj.getJSONObject("currentShare");
				String text = shareObj.optString("comment");
				String title = HtmlUtils.stripHtml(text);
				text = HtmlUtils.linkifyHtml(text);
				// The link falls back from the author's profile to the LinkedIn home page.
				String link = authorUrl != null ? authorUrl : "https://www.linkedin.com";
				
				JSONObject contentObj = shareObj.optJSONObject("content");
				if(contentObj != null){
					// A shared URL replaces that link, and the image tag below then links to it.
					link = contentObj.optString("submittedUrl", link);
					String imageUrl = contentObj.optString("submittedImageUrl", null);
					// Only a shared image is added; a share without submittedImageUrl adds nothing
					// to the body.
					if(imageUrl != null){
						if(!AppUtils.isBlank(text))
							text += "<br>";
						text += HtmlUtils.makeImageTag(imageUrl, link);
					}
				}
				
				FeedItem item = new FeedItem();
				item.sourceId = state.id;
				// updateKey identifies the post.
				item.postId = retObj.getString("updateKey");
				item.title = title.length() > 200 ? title.substring(0, 200) : title;
				item.body = text;
				item.link = link;
				item.authorName = authorName;
				// May be null when the person has no siteStandardProfileRequest.
				item.authorUrl = authorUrl;
				item.pictureUrl = personObj.optString("pictureUrl", null);
				item.filterId = matchedRule != null ? matchedRule.id : 0;
				item.date = date;
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "LinkedInReader: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "LinkedInReader finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}
	
	@Override
	public String getProviderName() {
		return "LinkedIn";
	}
	
	@Override
	public String getKey() {
		return "YOUR_LINKEDIN_API_KEY";
	}

	@Override
	public String getSecret() {
		return "YOUR_LINKEDIN_SECRET_KEY";
	}

	@Override
	public String getCallbackUrl() {
		return "http://socialspy.linkedin/";
	}
	
	@Override
	public String getKeyPrefName() {
		return "linkedinKey";
	}
	
	@Override
	public String getSecretPrefName() {
		return "linkedinSecret";
	}
	
	@Override
	public boolean hasScope() {
		return true;
	}

	@Override
	public String getCodeParam() {
		return "oauth_verifier";
	}
	
	@Override
	public String getScope() {
		return null;
	}

}
