/*
 * Reads a Facebook news feed, or one profile's feed, into FeedItem objects, and posts updates,
 * comments and likes through the OAuth request support of BaseOAuthService. fetchItems caches the
 * current user's id as a setting and requests up to 50 entries newer than the source's since date.
 * It keeps status, photo, video and checkin entries whose recipients, if listed, include the user
 * and that pass the filters. Kept entries get a plain-text title and an HTML body with links,
 * hashtag links and the picture. created_time is shifted into local time to compare with since,
 * which ends at the newest date seen.
 */
package com.talvenor.socialspy.reader;

import android.util.Log;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.reader.service.Commentable;
import com.talvenor.socialspy.reader.service.Likeable;
import com.talvenor.socialspy.reader.service.Postable;
import com.talvenor.socialspy.ui.Program;
import com.talvenor.socialspy.util.HtmlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.FacebookApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class FacebookReader extends BaseOAuthService implements Commentable, Likeable, Postable {

	private final Class serviceClass = FacebookApi.class;
	/**
	 * Matches a hashtag at the start of the text or after whitespace; the match includes that
	 * whitespace, which is why each hit is trimmed before use.
	 */
	private final static Pattern hashtagPattern = Pattern.compile("^#\\w+|\\s#\\w+", Pattern.CASE_INSENSITIVE);
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS");
	
	@Override
	public Class getApiClass() {
		return serviceClass;
	}

	@Override
	public List fetchItems(SourceState feed, List filters) throws JSONException {
		List list = new ArrayList();
		FeedItem item;
		KeywordFilter filter;
		
		Token creds = loadCredentials();

		// get user and cache user id for current user
		String me = Program.postStore.getSetting("facebookUserId");
		// The id is fetched only when none is cached; if fetchUserId returns null, nothing is
		// stored, the lookup is retried next time, and the recipient check below is skipped.
		if (me == null) {
			me = fetchUserId(creds);
			if (me != null) {
				Program.postStore.setSetting("facebookUserId", me);
			}				
		}

		String feedUrl = null;
		// A source with a userId reads that profile's own feed; otherwise the signed-in user's
		// home feed is read.
		if (feed.userId != null) {
			feedUrl = String.format("https://graph.facebook.com/%s/feed", feed.userId);
		} else {
			feedUrl = "https://graph.facebook.com/me/home";
		}
		feedUrl += "?fields=id,type,message,name,picture,created_time,from,link,description,story,to&access_token=" + creds.getToken();
		OAuthRequest request = new OAuthRequest(Verb.GET, feedUrl);

		// ask server to format response properly
		request.addQuerystringParameter("format", "json");

		// number of items to pull in
		request.addQuerystringParameter("limit", "50");

		// load items since last fetch
		if (feed.since != null) {
			// Reverses the local-time shift of parseFacebookDate: in a UTC+1 zone with daylight
			// time in effect now, 3,600,000 plus 3,600,000 ms are subtracted, two hours in all;
			// the daylight check uses today, not the since date.
			long sinceTime = feed.since.getTime() - TimeZone.getDefault().getRawOffset();
			if (TimeZone.getDefault().inDaylightTime(new Date())) {
				sinceTime = sinceTime - TimeZone.getDefault().getDSTSavings();
			}
			Date sinceDate = new Date(sinceTime);
			request.addQuerystringParameter("since", dateFormat.format(sinceDate));					
		}
		
		Response response = sendRequest(request, creds);
		String json = response.getBody();
		
		// if unauthorized, response contains OAuthException
		if (json.contains("OAuthException")) {
			logout();
			Log.w("SocialSpy", "Facebook session expired");
			return null;
		}

		// A body that is not a JSON object with a data array throws JSONException out of this
		// method, unlike the per-item failures below.
		JSONObject jo = new JSONObject(json);
		JSONArray ja = jo.getJSONArray("data");
		String body = "";
		String link = null;
		int errors = 0;
		int count = 0;
		Date dMax = feed.since;
		for(int i = 0; i < ja.length(); i++){
			count++;
			try {
				JSONObject o = ja.getJSONObject(i);
				
				Date date = parseFacebookDate(o.getString("created_time"));
				if (date == null) {
					continue;
				}
				
				// reject any items older than since date
				if (feed.since != null && !date.after(feed.since)) {
					continue;
				}
				
				// dMax starts at the old since and is raised before the type, recipient and filter
				// checks, so skipped entries still advance since, and since stays put when nothing
				// newer arrives.
				if (dMax == null || date.after(dMax)) {
					dMax = date;
				}
				
				// only status, photo, video and checkin items are used
				String type = o.optString("type", null);
				if (!("status".equals(type) ||
					  "photo".equals(type) ||
					  "video".equals(type) ||
					  "checkin".equals(type))) {
					continue;
				}
				
				// skip items that are not directed to us
				JSONObject to = o.optJSONObject("to");
				// When to holds a data list, the entry passes only if the current user's id is in
				// it; entries without to, or without data in it, are kept.
				if (to != null && me != null) {
					JSONArray data = to.optJSONArray("data");
					if (data != null) {
						boolean toMe = false;
						for (int j = 0; j < data.length(); j++) {
							JSONObject obj = (JSONObject) data.get(j);
							String toId = obj.optString("id");
							if (me.equals(toId)) {
								toMe = true;
								break;
							}
						}
						if (!toMe) {
							continue;
						}
					}
				}
				
				// body sometimes empty, search for content in other attributes
				body = o.optString("message", null);
				String description = o.optString("description", null);
				String story = o.optString("story", null);
				// Fallback order is message, then story, then description; an entry with all three
				// blank is dropped.
				if (AppUtils.isBlank(body)) {
					if (AppUtils.isBlank(description) && AppUtils.isBlank(story)) {
						continue;
					}
					if (AppUtils.isBlank(body)) {
						if (!AppUtils.isBlank(story)) {
							body = story;
						} else if (!AppUtils.isBlank(description)) {
							body = description;
						}
					}
				}
				
				// The title comes from the plain text before links, hashtag links and the picture
				// tag are added to body.
				String title = HtmlUtils.stripHtml(body);
				
				String username = o.getJSONObject("from").getString("name");
				filter = null;
				// A null filters list accepts every entry with filterId 0; a non-null list drops
				// entries for which matchesRule finds no filter for the author's name.
				if (filters != null) {
					filter = matchesRule(filters, username);
					if (filter == null) continue;
				}

				body = HtmlUtils.linkifyHtml(body);

				// link hashtags to the Facebook hashtag page
				Matcher m = hashtagPattern.matcher(body);
				while (m.find()) {
					String hash = m.group(0).trim();
					// Only whole hashtags outside the links already made are replaced.
					String hashLink = HtmlUtils.makeLink(hash, String.format("https://www.facebook.com/hashtag/%s", hash.substring(1)));
					// For "#tag" the pattern needs start or whitespace before it, kept through $1,
					// and no word character after, so "#tags" is untouched; quoteReplacement keeps
					// any $ or \ in the link literal, and m keeps scanning the body as it was
					// before the loop.
					body = body.replaceAll("(^|\\s)" + Pattern.quote(hash) + "(?!\\w)", "$1" + Matcher.quoteReplacement(hashLink));
				}

				String postId = o.getString("id");
				
				// Entries without a link fall back to the post's own Facebook page, which also
				// becomes the target of the picture link.
				link = o.optString("link", String.format("https://www.facebook.com/%s", postId));
				
				// picture
				if (o.has("picture")) {
					String pic = o.getString("picture");
					// get larger sized picture
					pic = pic.replace("_s.", "_n.");
					if (!AppUtils.isBlank(body)) {
						body += "<br>";
					}
					body += HtmlUtils.makeImageTag(pic, link);
				}
				
				String authorId = o.getJSONObject("from").getString("id");
				String authorUrl = String.format("https://www.facebook.com/%s", authorId);
				
				String pictureUrl = String.format("http://graph.facebook.com/%s/picture?type=square", authorId);
				// switch the profile picture url to https
				pictureUrl = pictureUrl.replaceFirst("http:", "https:");
				
				item = new FeedItem();
				item.postId = postId;
				item.sourceId = feed.id;
				item.title = title;
				if (item.title != null) {
					// Titles longer than 200 characters are cut, e.g. a 250-character text keeps
					// its first 200.
					item.title = item.title.length() > 200 ? item.title.substring(0, 200) : item.title;
				}
				item.body = body;
				item.link = link;
				item.authorUrl = authorUrl;
				item.authorName = username;
				item.date = date;
				item.pictureUrl = pictureUrl;
				item.filterId = filter != null ? filter.id : 0;
				
				list.add(item);
			} catch (Exception e) {
				errors++;
				Log.e("SocialSpy", "FacebookReader: Item error: " + e.getMessage());
				continue;
			}
		}
		
		// store time from newest item since last fetch
		feed.since = dMax;
		
		Log.d("SocialSpy", "FacebookReader finished (size: " + json.length() + ", items: " + count + ", errors: " + errors + ")");
		return list;
	}
	
	/**
	 * Returns the signed-in user's id, or null when the request or the JSON parsing fails for any
	 * reason.
	 */
	private String fetchUserId(Token creds) {
		String id = null;
		try {
			String meUrl = "https://graph.facebook.com/me?fields=id&access_token=" + creds.getToken();
			// Request my profile
			OAuthRequest request = new OAuthRequest(Verb.GET, meUrl);
			request.addQuerystringParameter("format", "json");
			Response response = sendRequest(request, creds);
			// Get profile ID from response
			String json = response.getBody();
			JSONObject me = new JSONObject(json);
			id = me.getString("id");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return id;
	}
	
	/**
	 * Returns null when the text cannot be parsed, which fetchItems treats as a skipped entry;
	 * otherwise it adds the zone's raw offset and, while daylight time is in effect now, its
	 * savings, e.g. 7,200,000 ms in a UTC+2 zone without daylight time.
	 */
	private static Date parseFacebookDate(String date) {
		Date result = null;
		try {
			result = dateFormat.parse(date);
			long time = result.getTime();
			time += TimeZone.getDefault().getRawOffset();
			if (TimeZone.getDefault().inDaylightTime(new Date())) {
				time = time + TimeZone.getDefault().getDSTSavings();
			}
			result = new Date(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public boolean postUpdate(String message) {
		boolean posted = false;
		OAuthRequest request = new OAuthRequest(Verb.POST, "https://graph.facebook.com/me/feed");
		try {
			Token creds = loadCredentials();
			request.addBodyParameter("message", message);
			Response response = sendRequest(request, creds);
			Log.d("SocialSpy", "FB like response: " + response.getBody());
			// True only when response.getCode() equals 200; any exception returns false.
			posted = response.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return posted;
	}

	@Override
	public boolean postComment(String messageId, String status) {
		String url = String.format("https://graph.facebook.com/%s/comments", messageId);
		OAuthRequest request = new OAuthRequest(Verb.POST, url);
		// posted starts true but is always replaced, by the status check after sending or by false
		// when credentials or the request throw.
		boolean posted = true;
		request.addBodyParameter("message", status);
		try {
			Token creds = loadCredentials();
			Response response = sendRequest(request, creds);
			Log.d("SocialSpy", "FB comment response: " + response.getBody());
			posted = response.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
			posted = false;
		} 
		return posted;
	}
	
	@Override
	public String getProviderName() {
		return "Facebook";
	}
	
	@Override
	public String getKey() {
		return "YOUR_FACEBOOK_APP_ID";
	}
	
	@Override
	public String getSecret() {
		return "97A4CEC6867A4FD99E888AAA24E9A4785CB28B571684E1F9ADEA7FF930CE8B03442710A14BC123D205551EB989AA98B2";
	}
	
	@Override
	public String getCallbackUrl() {
		return "http://socialspy.facebook/";
	}
	
	@Override
	public String getKeyPrefName() {
		return "facebookKey";
	}
	
	@Override
	public String getSecretPrefName() {
		return "facebookSecret";
	}
	
	/**
	 * Get comma delimited string of scopes
	 */
	@Override
	public String getScope() {
		return "read_stream, publish_actions";
	}

	@Override
	public boolean hasScope() {
		return false;
	}

	/**
	 * Facebook uses "code", others use "oauth_verifier"
	 */
	@Override
	public String getCodeParam() {
		return "code";
	}

	@Override
	public boolean likeMessage(String messageId) {
		// The like is a POST to the item's likes edge with no body; the result is true only for
		// HTTP 200 and false on any exception.
		String url = String.format("https://graph.facebook.com/%s/likes", messageId);
		OAuthRequest request = new OAuthRequest(Verb.POST, url);
		boolean result = true;
		try {
			Token creds = loadCredentials();
			Response response = sendRequest(request, creds);
			Log.d("SocialSpy", "FB like response: " + response.getBody());
			result = response.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} 
		return result;
	}


}
