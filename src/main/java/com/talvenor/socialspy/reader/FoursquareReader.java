/*
 * Fetches recent Foursquare check-ins and turns each one into a FeedItem for a single source.
 * fetchItems asks only for check-ins after state.since and drops any that are not strictly newer.
 * It applies the author rules through matchesRule, builds an HTML body from the shout, venue and
 * photo, and finally writes the newest check-in time back into the state. The other methods give
 * BaseOAuthService the settings it uses to build the service, log in and store the token.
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
import org.scribe.builder.api.Foursquare2Api;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class FoursquareReader extends BaseOAuthService {

	@Override
	public Class getApiClass() {
		return Foursquare2Api.class;
	}

	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		Token creds = loadCredentials();
		// The access token goes into the query string as well as being applied by sendRequest's
		// signing.
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.foursquare.com/v2/checkins/recent?oauth_token=" + creds.getToken() + "&v=20140101");
		request.addQuerystringParameter("limit", "50");
		// The API takes whole seconds, so the millisecond time is divided and truncated: 90500 ms
		// is sent as "90".
		if(state.since != null) request.addQuerystringParameter("afterTimestamp", String.valueOf(state.since.getTime() / 1000));
		
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		// A reply without response.recent throws out of fetchItems; only failures inside the
		// per-item loop below are caught.
		JSONArray array = new JSONObject(json).getJSONObject("response").getJSONArray("recent");
		
		// The cursor starts at the saved time, so a reply with no newer check-ins leaves
		// state.since unchanged.
		Date dateLast = state.since;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				JSONObject retObj = array.getJSONObject(i);
				
				Date date = new Date(retObj.getLong("createdAt") * 1000);
				
				// Equal times are dropped too, so the check-in that set since on the last call is
				// not returned twice.
				if(state.since != null && !date.after(state.since))
					continue;
				
				// The cursor moves before the rule and field checks, so check-ins dropped by a
				// rule or failing later still advance it.
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				JSONObject userObj = retObj.getJSONObject("user");
				String userId = userObj.getString("id");
				// optString gives "" for a missing part, and trim removes the leftover space, so a
				// first name alone stays clean.
				String authorName = (userObj.optString("firstName") + " " + userObj.optString("lastName")).trim();
				
				KeywordFilter matchedRule = null;
				// A null list keeps every author; an empty list keeps none, because matchesRule
				// then returns null.
				if(rules != null){
					matchedRule = matchesRule(rules, authorName);
					if(matchedRule == null) continue;
				}
				
				String text = retObj.optString("shout");
				JSONObject venueObj = retObj.optJSONObject("venue");
				// Example: shout "Lunch" at venue "Cafe" gives "Lunch @ Cafe"; a blank shout gives
				// "@ Cafe".
				if(venueObj != null)
					text = AppUtils.isBlank(text) ? "@ " + venueObj.optString("name") : text + " @ " + venueObj.optString("name");
				// The title is taken before linkifying and before the photo is added, so it holds
				// the plain text with the venue but no image.
				String title = HtmlUtils.stripHtml(text);
				text = HtmlUtils.linkifyHtml(text);
				
				String id = retObj.getString("id");
				String link = String.format("https://foursquare.com/user/%s/checkin/%s", userId, id);
				
				JSONObject photos = retObj.optJSONObject("photos");
				// Only the first photo is shown, at original size, linking to the check-in page.
				if(photos != null && photos.optInt("count") > 0){
					JSONObject photoObj = photos.getJSONArray("items").getJSONObject(0);
					if(!AppUtils.isBlank(text))
						text += "<br>";
					text += HtmlUtils.makeImageTag(photoObj.getString("prefix") + "original" + photoObj.getString("suffix"), link);
				}
				
				String pictureUrl = null;
				JSONObject photoObj = userObj.optJSONObject("photo");
				if(photoObj != null)
					pictureUrl = photoObj.getString("prefix") + "100x100" + photoObj.getString("suffix");
				
				FeedItem item = new FeedItem();
				item.sourceId = state.id;
				item.postId = id;
				item.title = title.length() > 200 ? title.substring(0, 200) : title;
				item.body = text;
				item.link = link;
				item.authorName = authorName;
				item.authorUrl = String.format("https://foursquare.com/user/%s", userId);
				item.pictureUrl = pictureUrl;
				item.filterId = matchedRule != null ? matchedRule.id : 0;
				item.date = date;
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "FoursquareReader: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "FoursquareReader finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}
	
	@Override
	public String getProviderName() {
		return "Foursquare";
	}
	
	@Override
	public String getKey() {
		return "YOUR_FOURSQUARE_CLIENT_ID";
	}

	@Override
	public String getSecret() {
		return "YOUR_FOURSQUARE_CLIENT_SECRET";
	}

	@Override
	public String getCallbackUrl() {
		return "http://socialspy.foursquare/";
	}
	
	@Override
	public String getKeyPrefName() {
		return "foursquareKey";
	}
	
	@Override
	public String getSecretPrefName() {
		return "foursquareSecret";
	}
	
	/**
	 * false makes getAuthorizationUrl skip the request-token step and pass null.
	 */
	@Override
	public boolean hasScope() {
		return false;
	}

	@Override
	public String getCodeParam() {
		return "code";
	}
	
	@Override
	public String getScope() {
		return null;
	}

}
