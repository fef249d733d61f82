/*
 * Reads photos of the signed-in user's Flickr contacts into FeedItem objects and posts photo
 * comments through the OAuth support of BaseOAuthService. fetchItems requests up to 50 photos and
 * skips those that are not newer than the source's since date or that the filters reject. Each
 * item's body is a thumbnail linked to the full-size image, and since finally moves to the newest
 * upload time seen.
 */
package com.talvenor.socialspy.reader;

import android.util.Log;

import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.reader.service.Commentable;
import com.talvenor.socialspy.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.api.FlickrApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

public final class FlickrReader extends BaseOAuthService implements Commentable {
		
	private final Class serviceClass = FlickrApi.class;
	private final static String scopes = null;
	
	@Override
	public Class getApiClass() {
		return serviceClass;
	}

	@Override
	public List fetchItems(SourceState feed, List filters) throws JSONException {
		List list = new ArrayList();
		FeedItem item;
		KeywordFilter filter;
		JSONObject obj;
		
		Token creds = loadCredentials();
		
		// The extras date_upload, icon_server and icon_farm make each photo carry the dateupload,
		// iconserver and iconfarm fields read below; nojsoncallback=1 returns bare JSON that
		// JSONObject can parse.
		String feedUrl = String.format("https://api.flickr.com/services/rest/?method=flickr.photos.getContactsPhotos&extras=date_upload,icon_server,icon_farm&format=json&nojsoncallback=1&auth_token=%s&api_sig=%s", creds.getToken(), creds.getSecret());
		OAuthRequest request = new OAuthRequest(Verb.GET, feedUrl);
		
		// number of photos to return
		request.addQuerystringParameter("count", "50");
		
		Response response = sendRequest(request, creds);
		String json = response.getBody();
		
		// A body without a photos object holding a photo array throws JSONException out of this
		// method instead of being counted as an item error.
		JSONObject jo = new JSONObject(json).getJSONObject("photos");
		JSONArray ja = jo.getJSONArray("photo");
		int errors = 0;
		int count = 0;
		Date dMax = feed.since;
		for(int i = 0; i < ja.length(); i++) {
			count++;
			try {
				obj = ja.getJSONObject(i);
				
				long timestamp = obj.getLong("dateupload");
				// dateupload is in seconds and the product is computed in long, e.g. 1,500,000,000
				// s becomes 1,500,000,000,000 ms.
				Date date = new Date(1000 * timestamp);

				// reject any items older than since date
				if (feed.since != null && !date.after(feed.since)) {
					continue;
				}
				
				if (dMax == null || date.after(dMax)) {
					dMax = date;
				}
				
				String username = obj.getString("username");
				String title = obj.optString("title", "New photo");
				
				filter = null;
				// A null filters list keeps every photo with filterId 0; otherwise a photo whose
				// username matches no filter is dropped.
				if (filters != null) {
					filter = matchesRule(filters, username);
					if (filter == null) continue;
				}
				
				String photoId = obj.getString("id");
				String photoSecret = obj.getString("secret");
				String photoOwner = obj.getString("owner");
				String userLink = String.format("https://www.flickr.com/photos/%s", photoOwner);
				String photoFarm = obj.getString("farm");
				String photoServer = obj.getString("server");
				String userIconServer = obj.getString("iconserver");
				String userIconFarm = obj.getString("iconfarm");
				
				// E.g. farm 5, server 123, id 456 and secret abc give .../123/456_abc_n.jpg for
				// the thumbnail and .../123/456_abc.jpg for the linked full image.
				String thumbnailUrl = String.format("https://farm%s.staticflickr.com/%s/%s_%s_n.jpg", photoFarm, photoServer, photoId, photoSecret);
				String photoLink = String.format("https://farm%s.staticflickr.com/%s/%s_%s.jpg", photoFarm, photoServer, photoId, photoSecret);

				String body = HtmlUtils.makeImageTag(thumbnailUrl, photoLink);
				// The author's buddy icon is located by the owner's icon farm and icon server
				// together with the owner id.
				String pictureUrl = String.format("https://farm%s.staticflickr.com/%s/buddyicons/%s.jpg", userIconFarm, userIconServer, photoOwner);

				item = new FeedItem();
				item.sourceId = feed.id;
				item.postId = photoId;
				item.title = title;
				item.body = body;
				item.link = photoLink;
				item.pictureUrl = pictureUrl;
				item.authorName = username;
				item.authorUrl = userLink;
				item.filterId = filter != null ? filter.id : 0;
				item.date = date;
				
				list.add(item);
			} catch (Exception e) {
				errors++;
				Log.e("SocialSpy", "FlickrReader: Item error: " + e.getMessage());
				continue;
			}
		}
		
		// store time from newest item since last fetch
		feed.since = dMax;
		
		Log.d("SocialSpy", "FlickrReader finished (size: " + json.length() + ", items: " + count + ", errors: " + errors + ")");
		return list;
	}
	
	@Override
	public boolean postComment(String messageId, String status) {
		String url = String.format("https://api.flickr.com/services/rest/?method=flickr.photos.comments.addComment", messageId);
		OAuthRequest request = new OAuthRequest(Verb.POST, url);
		// True only for HTTP 200 without a failure status; any exception returns false.
		boolean posted = true;
		// The target photo is sent as photo_id, alongside comment_text.
		request.addBodyParameter("photo_id", messageId);
		request.addBodyParameter("comment_text", status);
		try {
			Token creds = loadCredentials();
			Response response = sendRequest(request, creds);
			Log.d("SocialSpy", "Flickr comment response: " + response.getBody());
			posted = response.getCode() == 200 && !response.getBody().contains("\"fail\"");
		} catch (Exception e) {
			e.printStackTrace();
			posted = false;
		} 
		return posted;
	}

	@Override
	public String getKey() {
		return "YOUR_FLICKR_API_KEY";
	}
	
	@Override
	public String getSecret() {
		return "0936154B9935C199E2A79F02CD6DB5E6442710A14BC123D205551EB989AA98B2";
	}

	@Override
	public String getCallbackUrl() {
		return "app://socialspy.flickr";
	}

	@Override
	public String getCodeParam() {
		return "oauth_verifier";
	}
	
	@Override
	public String getScope() {
		return scopes;
	}

	@Override
	public String getKeyPrefName() {
		return "flickrKey";
	}

	@Override
	public String getSecretPrefName() {
		return "flickrSecret";
	}
	
	@Override
	public boolean hasScope() {
		return true;
	}

	@Override
	public String getProviderName() {
		return "Flickr";
	}
	
}
