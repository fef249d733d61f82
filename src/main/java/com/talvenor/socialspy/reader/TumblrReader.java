/*
 * Pulls Tumblr posts for a source, either the signed-in user's dashboard or, when the source names
 * a blog, that blog's posts, and turns photo and text posts into FeedItem records. fetchItems
 * sends one signed request through the OAuth base class and walks the returned posts. It keeps
 * only posts dated after the source's since cursor, then advances that cursor in place on the
 * SourceState. parseDate converts Tumblr's GMT date strings, and the remaining overrides give the
 * base class its fixed provider settings.
 */
package com.talvenor.socialspy.reader;

import android.util.Log;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.util.HtmlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.TumblrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class TumblrReader extends BaseOAuthService {

	@Override
	public Class getApiClass() {
		return TumblrApi.class;
	}

	/**
	 * Parses the leading "yyyy-MM-dd HH:mm:ss" part as GMT, and SimpleDateFormat.parse ignores any
	 * text after it, such as a zone suffix. Unparseable input prints a stack trace and returns
	 * null, which fetchItems treats as a post to skip. A new formatter is built per call because
	 * SimpleDateFormat holds mutable parsing state.
	 */
	private static Date parseDate(String date) {
		SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;
		inputFormatter.setTimeZone(TimeZone.getTimeZone("gmt"));
		Date output = null;
		try {
			output = inputFormatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return output;
	}
	
	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		String url = "http://api.tumblr.com/v2/user/dashboard";
		// A non-null userId switches from the dashboard to that blog's posts, addressed as
		// <userId>.tumblr.com with the API key in the query.
		if(state.userId != null) url = String.format("http://api.tumblr.com/v2/blog/%s.tumblr.com/posts?api_key=%s", state.userId, getKey());
		
		OAuthRequest request = new OAuthRequest(Verb.GET, url);
		Token creds = loadCredentials();
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		JSONObject root = new JSONObject(json);
		JSONObject response = root.getJSONObject("response");
		// A missing response or posts key throws JSONException out of the method before the loop,
		// leaving state.since unchanged.
		JSONArray array = response.getJSONArray("posts");
		
		// dateLast starts at the old cursor and only moves forward, so the cursor never goes back
		// even when every post is old or fails.
		Date dateLast = state.since;
		String link = null;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				JSONObject retObj = array.getJSONObject(i);
				link = retObj.optString("post_url", "http://www.tumblr.com");

				String dateString = retObj.getString("date");
				Date date = parseDate(dateString);
				
				// Posts at or before the cursor are skipped, so an equal timestamp counts as
				// already seen.
				if(date == null || (state.since != null && !date.after(state.since)))
					continue;
				
				// The cursor advances before the type and rule checks, so skipped post types and
				// filtered-out authors are also marked as seen.
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				String title = null;
				String text = null;
				String imageUrl = null;
				
				String type = retObj.getString("type");
				if("photo".equals(type)){
					text = retObj.optString("caption", "");
					JSONArray photos = retObj.optJSONArray("photos");
					if(photos != null){
						// Any failure reading the first photo leaves just the caption without the
						// image.
						try{
							JSONObject photoObj = photos.getJSONObject(0);
							JSONObject photoSize = photoObj.getJSONObject("original_size");
							imageUrl = photoSize.getString("url");
							
							if(!AppUtils.isBlank(text))
								text += "<br>";
							text += HtmlUtils.makeImageTag(imageUrl, link);
						}catch(Exception pe){}
					}					
				}
				
				else if("text".equals(type)){
					title = retObj.optString("title", null);
					text = retObj.optString("body", "");
					if(!AppUtils.isBlank(title))
						text = "<h3>" + title + "</h3>" + text;
				}
				else continue;
				
				String authorName = retObj.optString("blog_name", state.userId);
				String authorUrl = String.format("http://www.tumblr.com/%s", authorName);
				
				if(AppUtils.isBlank(title) && AppUtils.isBlank(text))
					continue;
				
				String alt = HtmlUtils.stripHtml(text);
				
				KeywordFilter matchedRule = null;
				if(rules != null){
					// With rules present, a post whose author matches none is dropped; with null
					// rules every post passes and filterId stays 0.
					matchedRule = matchesRule(rules, authorName);
					if(matchedRule == null) continue;
				}
				
				String id = retObj.getString("id");
				text = HtmlUtils.linkifyHtml(text);
				// Photo posts have no title, so they get the tag-free text cut to 200 characters;
				// a 350-character caption gives its first 200.
				title = title == null && alt != null ? (alt.length() > 200 ? alt.substring(0, 200) : alt) : title;
				String pictureUrl = String.format("http://api.tumblr.com/v2/blog/%s.tumblr.com/avatar/64", authorName);
				
				FeedItem item = new FeedItem();
				item.sourceId = state.id;
				item.postId = id;
				item.title = title;
				item.body = text;
				item.link = link;				
				item.authorName = authorName;
				item.authorUrl = authorUrl;
				item.pictureUrl = pictureUrl;
				item.filterId = matchedRule != null ? matchedRule.id : 0;
				item.date = parseDate(dateString);
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "TumblrReader: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "TumblrReader finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}
	
	@Override
	public String getProviderName() {
		return "Tumblr";
	}
	
	@Override
	public String getKey() {
		return "YOUR_TUMBLR_API_KEY";
	}

	@Override
	public String getSecret() {
		return "B2987C781519E04B88395EACD96AD0C1814F5CD1107C91CF4EBF00A0DD2BCD6A499277348D9516F1148C40406573577F1B5507D9DC989BCE14108A636C0F843E";
	}

	@Override
	public String getCallbackUrl() {
		return "app://socialspy.tumblr";
	}
	
	@Override
	public String getKeyPrefName() {
		return "tumblrKey";
	}
	
	@Override
	public String getSecretPrefName() {
		return "tumblrSecret";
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
