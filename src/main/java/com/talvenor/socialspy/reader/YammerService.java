/*
 * Reads Yammer messages into FeedItems and posts new messages. fetchItems keeps two cursors in the
 * source state: state.token, sent as newer_than, and state.since, the newest message time, which
 * still drops messages that are not newer. Authors are not inline; each message's sender_id is
 * looked up among the reply's references. postUpdate reuses the stored credentials to post plain
 * text.
 */
package com.talvenor.socialspy.reader;

import android.util.Log;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.reader.service.Postable;
import com.talvenor.socialspy.util.HtmlUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.YammerApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class YammerService extends BaseOAuthService implements Postable {

	@Override
	public Class getApiClass() {
		return YammerApi.class;
	}

	@Override
	public List fetchItems(final SourceState state, final List rules) throws JSONException {
		List result = new ArrayList();
		int itemCount = 0;
		
		OAuthRequest request = new OAuthRequest(Verb.GET, "https://www.yammer.com/api/v1/messages.json");
		// With no saved id, the call fetches without newer_than.
		if(state.token != null) request.addQuerystringParameter("newer_than", state.token);
		
		Token creds = loadCredentials();
		Response resp = sendRequest(request, creds);
		String json = resp.getBody();
		JSONObject root = new JSONObject(json);
		JSONArray array = root.getJSONArray("messages");
		JSONArray refsRay = root.optJSONArray("references");
		// The trailing Z needs a numeric offset such as +0000; any other layout throws
		// ParseException and the message counts as an error.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		
		Date dateLast = state.since;
		int errors = 0;
		for(int i = 0; i < array.length(); i++){
			itemCount++;
			try{
				JSONObject retObj = array.getJSONObject(i);
				
				String id = retObj.getString("id");
				// The first message's id becomes the next newer_than. It is saved before any skip,
				// so it is kept even if that message is filtered out or fails later.
				if(i == 0) state.token = id;
				
				Date date = dateFormat.parse(retObj.getString("created_at"));
				
				if(state.since != null && !date.after(state.since))
					continue;
				
				if(dateLast == null || date.after(dateLast))
					dateLast = date;
				
				JSONObject authorObj = null;
				// A linear scan of the references for a user entry whose id equals sender_id; the
				// references array may be absent.
				for(int j = 0; refsRay != null && j < refsRay.length(); j++){
					JSONObject refObj = refsRay.getJSONObject(j);
					if("user".equals(refObj.optString("type")) && refObj.getLong("id") == retObj.getLong("sender_id")){
						authorObj = refObj;
						break;
					}
				}
				// A message with no matching user reference is dropped silently and is not counted
				// as an error.
				if(authorObj == null) continue;
				String authorName = authorObj.optString("full_name");
				
				KeywordFilter matchedRule = null;
				if(rules != null){
					matchedRule = matchesRule(rules, authorName);
					if(matchedRule == null) continue;
				}
				
				// A message without a body object throws here and counts as an error.
				String text = retObj.getJSONObject("body").optString("plain");
				String title = HtmlUtils.stripHtml(text);
				text = HtmlUtils.linkifyHtml(text);
				String link = retObj.optString("web_url", "https://www.yammer.com");
				
				JSONArray attachments = retObj.optJSONArray("attachments");
				// Only the first attachment of type image that has an image object is shown; the
				// loop stops there.
				for(int j = 0; attachments != null && j < attachments.length(); j++){
					JSONObject attachmentObj = attachments.getJSONObject(j);
					JSONObject imageObj = attachmentObj.optJSONObject("image");
					if("image".equals(attachmentObj.optString("type")) && imageObj != null){
						if(!AppUtils.isBlank(text))
							text += "<br>";
						text += HtmlUtils.makeImageTag(imageObj.getString("url"), link);
						break;
					}
				}
				
				FeedItem item = new FeedItem();
				item.sourceId = state.id;
				item.postId = id;
				item.title = title.length() > 200 ? title.substring(0, 200) : title;
				item.body = text;
				item.link = link;
				item.authorName = authorName;
				// The profile URL and picture come from the matched reference, and are null when
				// missing.
				item.authorUrl = authorObj.optString("web_url", null);
				item.pictureUrl = authorObj.optString("mugshot_url", null);
				item.filterId = matchedRule != null ? matchedRule.id : 0;
				item.date = date;
				result.add(item);
				
			}catch(Exception e){
				Log.e("SocialSpy", "YammerService: Item error: " + e.getMessage());
				errors++;
			}
		}
		
		state.since = dateLast;
		
		Log.d("SocialSpy", "YammerService finished (size: " + json.length() + ", items: " + itemCount + ", errors: " + errors + ")");
		return result;
	}
	
	@Override
	public boolean postUpdate(String text) {
		boolean ret = false;
		OAuthRequest req = new OAuthRequest(Verb.POST, "https://www.yammer.com/api/v1/messages.json");
		req.addBodyParameter("body", text);
		try {
			Token session = loadCredentials();
			Response resp = sendRequest(req, session);
			Log.d("SocialSpy", "Yammer update response: " + resp.getBody());
			// Only HTTP 201 counts as posted; any exception in loading, signing or sending returns
			// false after printing its trace.
			ret = resp.getCode() == 201;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public String getProviderName() {
		return "Yammer";
	}
	
	@Override
	public String getKey() {
		return "YOUR_YAMMER_CONSUMER_KEY";
	}

	@Override
	public String getSecret() {
		return "YOUR_YAMMER_CONSUMER_SECRET";
	}

	@Override
	public String getCallbackUrl() {
		return "http://socialspy.yammer/";
	}
	
	@Override
	public String getKeyPrefName() {
		return "yammerKey";
	}
	
	@Override
	public String getSecretPrefName() {
		return "yammerSecret";
	}
	
	/**
	 * true runs the request-token step, and the verifier is then read from oauth_verifier.
	 */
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
