/*
 * Reads a Twitter timeline, either the home timeline or one user's, and turns each tweet into a
 * FeedItem whose body has links, @mentions and #hashtags made clickable. It also posts status
 * updates and retweets. fetchItems keeps two cursors on the SourceState. The token holds a tweet
 * id that goes back as since_id on the next call, and since holds the newest date seen, which also
 * filters the returned tweets. Both cursors are written in place, so the caller must keep the
 * state between fetches.
 */
package com.talvenor.socialspy.reader;

import android.util.Log;

import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.reader.service.Favoritable;
import com.talvenor.socialspy.reader.service.Postable;
import com.talvenor.socialspy.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class TwitterReader extends BaseOAuthService implements Favoritable, Postable{

	private static final Pattern URL_PATTERN = Pattern.compile("(?:\\x22)(https?://[\\S]+)(?:\\x22)", Pattern.CASE_INSENSITIVE);
	/**
	 * A tag counts only at the start of the text or after whitespace, so x#y and x@y are not
	 * caught (the mention pattern below follows the same rule). When the match follows whitespace,
	 * group 0 includes that whitespace, which the loops trim away.
	 */
	private static final Pattern HASHTAG_PATTERN = Pattern.compile("^#\\w+|\\s#\\w+", Pattern.CASE_INSENSITIVE);
	private static final Pattern MENTION_PATTERN = Pattern.compile("^@\\w+|\\s@\\w+", Pattern.CASE_INSENSITIVE);

	@Override
	public Class getApiClass() {
		return TwitterApi.class;
	}

	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		String url = "https://api.twitter.com/1.1/statuses/home_timeline.json";
		if(state.userId != null) url = "https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=" + state.userId;
		OAuthRequest request = new OAuthRequest(Verb.GET, url);
		// Sending the stored id as since_id limits the reply to tweets newer than that id.
		if(state.token != null) request.addQuerystringParameter("since_id", state.token);
		
		Token creds = loadCredentials();
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		JSONArray array = new JSONArray(json);
		
		Date dateLast = state.since;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				JSONObject retObj = array.getJSONObject(i);

				String id = retObj.getString("id");
				// The first element's id becomes the next since_id, taken before the date check so
				// it updates even when that tweet is skipped.
				if(i == 0) state.token = id;
				
				String dateString = retObj.getString("created_at");
				// Uses the string-parsing Date constructor directly on the created_at text.
				Date date = new Date(dateString);
				
				// Skips tweets at or before the date cursor. dateLast advances before the rule
				// check, so filtered-out authors are marked seen as well.
				if(state.since != null && !date.after(state.since))
					continue;
				
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				String text = retObj.getString("text");
				String link = null;
				// The title keeps the raw tweet text, taken before any markup is added.
				String title = text;
				text = HtmlUtils.linkifyHtml(text);				

				JSONObject userObj = retObj.getJSONObject("user");				
				String authorName = userObj.getString("name");
				String authorNick = userObj.getString("screen_name");
				String pictureUrl = userObj.getString("profile_image_url_https");
				String authorUrl = String.format("https://www.twitter.com/%s", authorNick);
				
				KeywordFilter matchedRule = null;
				if(rules != null){
					matchedRule = matchesRule(rules, authorName);					
					if(matchedRule == null) continue;
				}
				
				Matcher linkMatcher = URL_PATTERN.matcher(text);
				// The first quoted URL in the linkified text becomes the item link; if there is
				// none, the link is the tweet's own status page built from the screen name and id.
				link = linkMatcher.find() ? linkMatcher.group(1) : String.format("https://www.twitter.com/%s/status/%s", authorNick, retObj.getString("id"));
				
				Matcher mentionMatcher = MENTION_PATTERN.matcher(text);
				// The matcher walks the text as it was before any replacement, and each found
				// mention is replaced throughout the current text. The "(?!\w)" lookahead keeps
				// @bob from changing the start of @bobby, so "hi @bob" becomes "hi " followed by a
				// link to twitter.com/bob.
				while(mentionMatcher.find()){
					String match = mentionMatcher.group(0).trim();
					// Only whole mentions outside the links already made are replaced.
					String mentionLink = HtmlUtils.makeLink(match, String.format("https://twitter.com/%s", match.substring(1)));
					text = text.replaceAll("(^|\\s)" + Pattern.quote(match) + "(?!\\w)", "$1" + Matcher.quoteReplacement(mentionLink));
				}
				
				// Runs on the text after mention links were added and replaces hashtags the same
				// way, with a link to a hashtag search; #news links to search?q=news.
				Matcher hashMatcher = HASHTAG_PATTERN.matcher(text);
				while(hashMatcher.find()){
					String match = hashMatcher.group(0).trim();
					String hashLink = HtmlUtils.makeLink(match, String.format("https://twitter.com/search?q=%s&src=hash", match.substring(1)));
					text = text.replaceAll("(^|\\s)" + Pattern.quote(match) + "(?!\\w)", "$1" + Matcher.quoteReplacement(hashLink));
				}
				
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
				item.date = date;
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "TwitterReader: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "TwitterReader finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}

	@Override
	public boolean postUpdate(String text) {
		boolean ret = false;
		OAuthRequest req = new OAuthRequest(Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
		try {
			Token session = loadCredentials();
			req.addBodyParameter("status", text);
			Response resp = sendRequest(req, session);
			Log.d("SocialSpy", "Twitter update response: " + resp.getBody());
			ret = resp.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public String getProviderName() {
		return "Twitter";
	}

	@Override
	public boolean favorite(String postId) {
		boolean ret = true;
		String url = String.format("https://api.twitter.com/1.1/statuses/retweet/%s.json", postId);
		OAuthRequest req = new OAuthRequest(Verb.POST, url);
		try {
			Token session = loadCredentials();
			req.addBodyParameter("id", postId);
			Response resp = sendRequest(req, session);
			Log.d("SocialSpy", "Twitter retweet response: " + resp.getBody());
			ret = resp.getCode() == 201;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public String getKey() {
		return "YOUR_TWITTER_CONSUMER_KEY";
	}

	@Override
	public String getSecret() {
		return "13B073E765BC8CD250E1314CCF1820038047FA87D17497658F1C097996ED8471ADA5076090D92474D832E711C2113BCA";
	}

	@Override
	public String getCallbackUrl() {		
		 return "http://socialspy";
	}

	@Override
	public String getKeyPrefName() {
		return "twitterKey";
	}

	@Override
	public String getSecretPrefName() {
		return "twitterSecret";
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
