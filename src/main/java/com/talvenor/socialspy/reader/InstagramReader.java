/*
 * Fetches the signed-in user's Instagram feed through InstagramApi and turns each post into a
 * FeedItem. Only posts newer than state.since that pass the author rules are kept. The cursor ends
 * at the newest post time seen, and every returned body ends with the post's standard-resolution
 * image.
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
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class InstagramReader extends BaseOAuthService {

	@Override
	public Class getApiClass() {
		return InstagramApi.class;
	}

	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://api.instagram.com/v1/users/self/feed");
		request.addQuerystringParameter("count", "50");
		// min_timestamp is in seconds, so the millisecond time is divided and truncated.
		if(state.since != null) request.addQuerystringParameter("min_timestamp", String.valueOf(state.since.getTime() / 1000));
		
		Token creds = loadCredentials();
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		JSONArray array = new JSONObject(json).getJSONArray("data");
		
		Date dateLast = state.since;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				JSONObject retObj = array.getJSONObject(i);
				
				Date date = new Date(retObj.getLong("created_time") * 1000);
				
				if(state.since != null && !date.after(state.since))
					continue;
				
				// This is raised before the rule check and the image lookup, so skipped or failing
				// posts still move the next cursor forward.
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				JSONObject userObj = retObj.getJSONObject("user");
				String authorNick = userObj.getString("username");
				String authorName = userObj.optString("full_name");
				// With no full name, the username becomes the name that the rules match against.
				if(AppUtils.isBlank(authorName)) authorName = authorNick;
				
				KeywordFilter matchedRule = null;
				if(rules != null){
					matchedRule = matchesRule(rules, authorName);
					if(matchedRule == null) continue;
				}
				
				JSONObject captionObj = retObj.optJSONObject("caption");
				// A post without a caption gets an empty title and a body holding only the image.
				String text = captionObj != null ? captionObj.optString("text") : "";
				String title = HtmlUtils.stripHtml(text);
				text = HtmlUtils.linkifyHtml(text);
				
				String link = retObj.getString("link");
				// A post missing images.standard_resolution.url throws here and is counted as an
				// error rather than returned.
				String imageUrl = retObj.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
				// The <br> separates caption and image only when there is a caption.
				if(!AppUtils.isBlank(text))
					text += "<br>";
				text += HtmlUtils.makeImageTag(imageUrl, link);
				
				FeedItem item = new FeedItem();
				item.sourceId = state.id;
				item.postId = retObj.getString("id");
				item.title = title.length() > 200 ? title.substring(0, 200) : title;
				item.body = text;
				item.link = link;
				item.authorName = authorName;
				item.authorUrl = String.format("https://instagram.com/%s", authorNick);
				// null rather than an empty string when the user has no picture.
				item.pictureUrl = userObj.optString("profile_picture", null);
				item.filterId = matchedRule != null ? matchedRule.id : 0;
				item.date = date;
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "InstagramReader: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "InstagramReader finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}
	
	@Override
	public String getProviderName() {
		return "Instagram";
	}
	
	@Override
	public String getKey() {
		return "YOUR_INSTAGRAM_CLIENT_ID";
	}

	@Override
	public String getSecret() {
		return "YOUR_INSTAGRAM_CLIENT_SECRET";
	}

	@Override
	public String getCallbackUrl() {
		return "http://socialspy.instagram/";
	}
	
	@Override
	public String getKeyPrefName() {
		return "instagramKey";
	}
	
	@Override
	public String getSecretPrefName() {
		return "instagramSecret";
	}
	
	/**
	 * false means no request token is fetched; the code flow runs with a null token.
	 */
	@Override
	public boolean hasScope() {
		return false;
	}

	@Override
	public String getCodeParam() {
		return "code";
	}
	
	/**
	 * Non-null, so createService sets it and InstagramApi can add it to the authorization URL.
	 */
	@Override
	public String getScope() {
		return "basic";
	}

}
