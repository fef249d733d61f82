/*
 * Reads a VK wall through the VK method API and turns plain posts into FeedItem records, taking
 * author names, avatars and links from the profiles sent alongside. It can also post to the wall,
 * comment on posts and like them. fetchItems asks for up to 50 wall entries with profile data,
 * filters them by the SourceState's since date and advances that date in place. When the reply
 * text reports an expired session, fetchItems logs the user out and returns null instead of a
 * list. handleCallback rewrites the OAuth redirect before passing it to the base class.
 */
package com.talvenor.socialspy.reader;

import android.net.Uri;
import android.util.Log;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.reader.service.Commentable;
import com.talvenor.socialspy.reader.service.Likeable;
import com.talvenor.socialspy.reader.service.Postable;
import com.talvenor.socialspy.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.VkontakteApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class VkReader extends BaseOAuthService implements Commentable, Likeable, Postable{

	@Override
	public Class getApiClass() {
		return VkontakteApi.class;
	}

	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		String url = "https://api.vk.com/method/wall.get?extended=1";
		OAuthRequest request = new OAuthRequest(Verb.GET, url);
		// extended=1 makes the reply carry a profiles array next to the wall entries, and the
		// author lookup below depends on it.
		request.addQuerystringParameter("count", "50");

		Token creds = loadCredentials();
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		
		// When the reply reports an expired token, the session is cleared and null is returned, so
		// callers must handle a null list; the since cursor stays unchanged.
		if(json.contains("access_token have heen expired")){
			logout();
			Log.w("SocialSpy", "VK session expired");
			return null;
		}
		
		JSONObject root = new JSONObject(json);
		JSONArray array = root.getJSONObject("response").getJSONArray("wall");
		JSONArray profilesRay = root.getJSONObject("response").getJSONArray("profiles");
		
		Date dateLast = state.since;
		String authorUrl = null;
		String authorNick = null;
		String authorName = null;
		String pictureUrl = null;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				// Entries that are not JSON objects are skipped without counting as errors.
				JSONObject retObj = array.optJSONObject(i);
				if(retObj == null) continue;	
				
				long dateLong = retObj.getLong("date");
				// VK dates are seconds since the epoch; 1,000 seconds becomes 1,000,000
				// milliseconds.
				Date date = new Date(dateLong * 1000);
				
				if(state.since != null && !date.after(state.since))
					continue;
				
				// The cursor moves before the post_type check, so non-post entries and
				// filtered-out authors are still marked seen.
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				String type = retObj.getString("post_type");
				if(!"post".equals(type)) continue;
				
				String text = retObj.optString("text");
				String alt = null;
				String link = null;
				text = HtmlUtils.linkifyHtml(text);				
				// alt is taken before the image tag is appended, so the derived title carries only
				// the post's own text.
				alt = HtmlUtils.stripHtml(text);
				
				JSONArray attachments = retObj.optJSONArray("attachments");
				if(attachments != null && attachments.length() > 0){
					// Only the first attachment is examined, and only a photo adds an image, using
					// its src_big address with no link target.
					JSONObject attachmentObj = attachments.getJSONObject(0);
					if("photo".equals(attachmentObj.optString("type"))){
						JSONObject photoObj = attachmentObj.optJSONObject("photo");
						if(photoObj != null){
							String imagePath = photoObj.optString("src_big");
							if(imagePath != null && !AppUtils.isBlank(text))
								text += "<br>";
							text += HtmlUtils.makeImageTag(imagePath, null);
						}
					}
				}
				
				// Posts left with neither text nor image are dropped.
				if(AppUtils.isBlank(text)) continue;
				
				int fromId = retObj.getInt("from_id");
				// an author missing from the profiles, such as a community, has no author data
				authorUrl = authorNick = authorName = pictureUrl = null;
				
				// Linear scan of the profiles for the uid equal to from_id; the author name is the
				// first and last name joined by a space.
				for(int j = 0; j < profilesRay.length(); j++){
					JSONObject authorObj = profilesRay.getJSONObject(j);
					if(authorObj.getInt("uid") == fromId){
						authorName = authorObj.optString("first_name") + " " + authorObj.optString("last_name");
						pictureUrl = authorObj.optString("photo");
						authorNick = authorObj.optString("screen_name");
						break;
					}
				}
				
				KeywordFilter matchedRule = null;
				if(rules != null){
					// Rules are matched on the author name, which is still null when no profile
					// matched.
					matchedRule = matchesRule(rules, authorName);					
					if(matchedRule == null) continue;
				}			

				String id = retObj.getString("id");
				// Without a screen name the link stays at the site root and authorUrl stays null.
				// With screen name alice, from_id 5 and post id 42, the link's path becomes
				// alice?w=wall5_42.
				link = "http://www.vk.com";
				if(authorNick != null){
					link = String.format("http://vk.com/%s?w=wall%s_%s", authorNick, fromId, id);
					authorUrl = String.format("http://www.vk.com/%s", authorNick);
				}
				
				FeedItem item = new FeedItem();
				item.sourceId = state.id;
				item.postId = id;
				// The title is the stripped text cut to 200 characters.
				if(alt != null) item.title = alt.length() > 200 ? alt.substring(0, 200) : alt;
				item.body = text;
				item.link = link;				
				item.authorName = authorName;
				item.authorUrl = authorUrl;
				item.pictureUrl = pictureUrl;
				item.filterId = matchedRule != null ? matchedRule.id : 0;
				item.date = date;
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "VKReader: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "VKReader finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}

	@Override
	public void handleCallback(Uri data) {
		// The redirect carries its parameters after '#', which Uri query parsing does not read.
		// Turning every '#' into '?' exposes them, so blank.html#code=abc becomes
		// blank.html?code=abc before the base class handles it.
		data = Uri.parse(data.toString().replace('#', '?'));
		super.handleCallback(data);
	}
	
	@Override
	public boolean postUpdate(String text) {		
		boolean ret = false;
		String url = String.format("https://api.vk.com/method/wall.post");
		OAuthRequest req = new OAuthRequest(Verb.POST, url);
		req.addBodyParameter("message", text);
		try {
			Token session = loadCredentials();
			Response resp = sendRequest(req, session);
			Log.d("SocialSpy", "VKReader update response: " + resp.getBody());
			ret = resp.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	@Override
	public boolean postComment(String postId, String text) {
		boolean ret = false;
		String url = String.format("https://api.vk.com/method/wall.addComment");
		OAuthRequest req = new OAuthRequest(Verb.POST, url);
		req.addBodyParameter("post_id", postId);
		req.addBodyParameter("text", text);
		try {
			Token session = loadCredentials();
			Response resp = sendRequest(req, session);
			Log.d("SocialSpy", "VKReader comment response: " + resp.getBody());
			ret = resp.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	@Override
	public String getProviderName() {
		return "Vkontakte";
	}

	@Override
	public boolean likeMessage(String postId) {
		boolean ret = false;
		String url = String.format("https://api.vk.com/method/wall.addLike");
		OAuthRequest req = new OAuthRequest(Verb.POST, url);
		req.addBodyParameter("post_id", postId);		
		try {
			Token session = loadCredentials();
			Response resp = sendRequest(req, session);
			Log.d("SocialSpy", "VKReader like response: " + resp.getBody());
			ret = resp.getCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	@Override
	public String getKey() {
		return "YOUR_VK_APP_ID";
	}

	@Override
	public String getSecret() {
		return "F2E0C10E8B900C4E8F767BE4BDF38F027B7B4B639EB600DBF3DF64C0FEC50C8E";
	}

	@Override
	public String getCallbackUrl() {
		return "http://api.vkontakte.ru/blank.html";
	}

	@Override
	public String getKeyPrefName() {
		return "vkKey";
	}

	@Override
	public String getSecretPrefName() {
		return "vkSecret";
	}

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
		return "wall";
	}
	
}
