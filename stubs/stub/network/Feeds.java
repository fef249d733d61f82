// Stand-in for the social networks' servers: each network's feed, in the JSON shape its reader parses.
package stub.network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Feeds {

	static String network(String host) {
		for (String n : new String[] {"twitter", "facebook", "foursquare", "tumblr", "instagram", "flickr", "yammer", "linkedin", "vk"})
			if (host.contains(n))
				return n;
		return "";
	}

	static long parse(String s, String pattern) throws Exception {
		return format(pattern).parse(s).getTime();
	}

	private static String date(String pattern, long ms) {
		return format(pattern).format(ms);
	}

	private static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static JSONObject find(String net, String id) {
		for (Object o : NetworkServer.posts) {
			JSONObject p = (JSONObject) o;
			if (net.equals(p.optString("network")) && p.optString("id").equals(id))
				return p;
		}
		return null;
	}

	/** The feed body for this request, or null when the path is no feed of the network. */
	static String feed(String net, String path, Map q) throws Exception {
		String ok;
		String by = null;
		switch (net) {
		case "twitter":
			ok = "/1\\.1/statuses/(home|user)_timeline\\.json";
			by = (String) q.get("screen_name");
			break;
		case "facebook":
			if (path.equals("/me"))
				return new JSONObject().put("id", NetworkServer.user.get("authorId")).put("name", NetworkServer.user.get("author")).toString();
			ok = "/(me/home|[^/]+/feed)";
			if (path.endsWith("/feed"))
				by = path.startsWith("/me/") ? NetworkServer.user.getString("authorId") : path.split("/")[1];
			break;
		case "tumblr":
			ok = "/v2/(user/dashboard|blog/[^/]+\\.tumblr\\.com/posts)";
			if (path.startsWith("/v2/blog/"))
				by = path.split("/")[3].replace(".tumblr.com", "");
			break;
		case "flickr":
			ok = "/services/rest/?";
			// Any other method gives null here, unlike Flickr, which answers an unknown method
			// with a "fail" stat and an error code.
			if (!"flickr.photos.getContactsPhotos".equals(q.get("method")))
				return null;
			break;
		case "vk":
			ok = "/method/wall\\.get";
			break;
		case "foursquare":
			ok = "/v2/checkins/recent";
			break;
		case "instagram":
			ok = "/v1/users/self/feed";
			break;
		case "yammer":
			ok = "/api/v1/messages\\.json";
			break;
		case "linkedin":
			ok = "/v1/people/~/network/updates";
			break;
		default:
			return null;
		}
		if (!path.matches(ok))
			return null;
		JSONArray a = new JSONArray();
		Map refs = new LinkedHashMap();
		for (Object p : select(net, by, q))
			a.put(item(net, (JSONObject) p, refs));
		JSONArray r = new JSONArray(refs.values());
		switch (net) {
		case "twitter":
			return a.toString();
		case "facebook":
			return new JSONObject().put("data", a).toString();
		case "tumblr":
			return new JSONObject().put("meta", new JSONObject().put("status", 200).put("msg", "OK"))
				.put("response", new JSONObject().put("posts", a)).toString();
		case "flickr":
			return new JSONObject().put("photos", new JSONObject().put("page", 1).put("photo", a)).put("stat", "ok").toString();
		case "vk":
			return new JSONObject().put("response", new JSONObject().put("wall", a).put("profiles", r)).toString();
		case "foursquare":
			return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", new JSONObject().put("recent", a)).toString();
		case "instagram":
			return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", a).toString();
		case "yammer":
			return new JSONObject().put("messages", a).put("references", r).toString();
		default:
			return new JSONObject().put("_total", a.length()).putOpt("values", a.length() > 0 ? a : null).toString();
		}
	}

	/** The network's posts (by one author if given), newest first, after since_id/newer_than and the time parameters, at most count/limit. */
	private static List select(String net, String by, Map q) throws Exception {
		long sinceId = Math.max(num(q, "since_id"), num(q, "newer_than"));
		long since = Math.max(num(q, "after"), 1000 * Math.max(num(q, "afterTimestamp"), num(q, "min_timestamp")));
		if (q.get("since") != null)
			since = parse(((String) q.get("since")).substring(0, 19), "yyyy-MM-dd'T'HH:mm:ss");
		List l = new ArrayList();
		for (Object o : NetworkServer.posts) {
			JSONObject p = (JSONObject) o;
			boolean byAuthor = by == null || by.equals(p.optString("authorId"));
			if (net.equals(p.optString("network")) && byAuthor && p.getLong("id") > sinceId && p.getLong("ms") > since)
				l.add(p);
		}
		l.sort((x, y) -> Long.compare(((JSONObject) y).optLong("ms"), ((JSONObject) x).optLong("ms")));
		// No upper bound is applied to count here, unlike Twitter's timelines, which return at
		// most 200 tweets per request.
		int n = (int) Math.max(num(q, "count"), num(q, "limit"));
		return n > 0 && n < l.size() ? l.subList(0, n) : l;
	}

	private static long num(Map q, String key) {
		return q.get(key) == null ? 0 : Long.parseLong((String) q.get(key));
	}

	/** A number for networks whose ids are numeric: the author id itself, or its hash. */
	private static long numId(String id) {
		return id.matches("\\d{1,18}") ? Long.parseLong(id) : id.hashCode() & 0x7fffffff;
	}

	private static JSONObject item(String net, JSONObject p, Map refs) throws Exception {
		long id = p.getLong("id");
		long ms = p.getLong("ms");
		String text = p.optString("text");
		String author = p.optString("author");
		String aid = p.optString("authorId");
		String pic = p.optString("picture");
		String link = p.optString("link", null);
		int sp = author.indexOf(' ');
		String first = sp < 0 ? author : author.substring(0, sp);
		String last = sp < 0 ? "" : author.substring(sp + 1);
		Object image = pic.isEmpty() ? null : pic;
		// Networks always give an author picture: one on the network's own host when the post has none.
		String avatar = pic.isEmpty() ? "https://" + net + ".com/avatars/" + aid + ".png" : pic;
		switch (net) {
		case "twitter":
			return new JSONObject().put("id", id).put("id_str", "" + id)
				.put("created_at", date("EEE MMM dd HH:mm:ss Z yyyy", ms)).put("text", text)
				.put("user", new JSONObject().put("name", author).put("screen_name", aid).put("profile_image_url_https", avatar));
		case "facebook":
			return new JSONObject().put("id", "" + id).put("type", image == null ? "status" : "photo").put("message", text)
				.put("created_time", date("yyyy-MM-dd'T'HH:mm:ssZ", ms))
				.put("from", new JSONObject().put("name", author).put("id", aid)).putOpt("link", link).putOpt("picture", image);
		case "tumblr":
			JSONObject t = new JSONObject().put("id", id).put("blog_name", aid)
				.put("date", date("yyyy-MM-dd HH:mm:ss 'GMT'", ms)).putOpt("post_url", link);
			if (image == null)
				return t.put("type", "text").put("body", text);
			JSONObject original = new JSONObject().put("original_size", new JSONObject().put("url", pic));
			return t.put("type", "photo").put("caption", text).put("photos", new JSONArray().put(original));
		case "flickr":
			// The secret, server and farm fields are fixed or derived from the id here, unlike
			// Flickr, where they vary per photo and the secret is an opaque string.
			return new JSONObject().put("id", "" + id).put("owner", aid).put("username", author).put("title", text)
				.put("dateupload", "" + ms / 1000).put("secret", "s" + id).put("server", "1").put("farm", 1)
				.put("iconserver", "1").put("iconfarm", 1);
		case "vk":
			// A community's post ("group") has a negative from_id and no entry among the profiles.
			boolean group = p.optBoolean("group");
			if (!group)
				refs.put(aid, new JSONObject().put("uid", numId(aid)).put("first_name", first).put("last_name", last)
					.put("screen_name", aid).put("photo", avatar));
			JSONObject vkPhoto = new JSONObject().put("type", "photo").put("photo", new JSONObject().put("src_big", pic));
			return new JSONObject().put("id", id).put("from_id", group ? -numId(aid) : numId(aid)).put("date", ms / 1000).put("post_type", "post")
				.put("text", text).putOpt("attachments", image == null ? null : new JSONArray().put(vkPhoto));
		case "foursquare":
			int k = pic.lastIndexOf('/') + 1;
			JSONObject photo = new JSONObject().put("prefix", pic.substring(0, k)).put("suffix", "/" + pic.substring(k));
			JSONObject photos = new JSONObject().put("count", 1).put("items", new JSONArray().put(photo));
			return new JSONObject().put("id", "" + id).put("createdAt", ms / 1000).put("shout", text)
				.put("user", new JSONObject().put("id", aid).put("firstName", first).put("lastName", last)
					.putOpt("photo", image == null ? null : photo))
				.putOpt("photos", image == null ? null : photos);
		case "instagram":
			return new JSONObject().put("id", "" + id).put("type", "image").put("created_time", "" + ms / 1000)
				.put("link", link == null ? "https://instagram.com/p/" + id + "/" : link)
				.put("caption", text.isEmpty() ? JSONObject.NULL : new JSONObject().put("text", text))
				.put("user", new JSONObject().put("id", aid).put("username", aid).put("full_name", author).put("profile_picture", avatar))
				.put("images", new JSONObject().put("standard_resolution", new JSONObject().put("url", pic)));
		case "yammer":
			refs.put(aid, new JSONObject().put("type", "user").put("id", numId(aid)).put("full_name", author)
				.put("web_url", "https://www.yammer.com/users/" + aid).put("mugshot_url", avatar));
			JSONObject attached = new JSONObject().put("type", "image").put("image", new JSONObject().put("url", pic));
			return new JSONObject().put("id", id).put("sender_id", numId(aid)).put("created_at", date("yyyy/MM/dd HH:mm:ss Z", ms))
				.putOpt("web_url", link).put("body", new JSONObject().put("plain", text).put("parsed", text))
				.put("attachments", image == null ? new JSONArray() : new JSONArray().put(attached));
		default:
			JSONObject person = new JSONObject().put("id", aid).put("firstName", first).put("lastName", last).put("pictureUrl", avatar)
				.put("siteStandardProfileRequest", new JSONObject().put("url", "https://www.linkedin.com/profile/view?id=" + aid));
			JSONObject content = new JSONObject().putOpt("submittedUrl", link).putOpt("submittedImageUrl", image);
			return new JSONObject().put("timestamp", ms).put("updateKey", "UPDATE-" + id).put("updateType", "SHAR")
				.put("updateContent", new JSONObject().put("person", person
					.put("currentShare", new JSONObject().put("comment", text).put("content", content))));
		}
	}
}
