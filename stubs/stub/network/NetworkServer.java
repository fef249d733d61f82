// Stand-in for the social networks' servers: feeds, writes and OAuth sign-in, plain HTTP on 127.0.0.1.
package stub.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the posts, written actions and every issued token in static state shared by all requests
 * and guarded by the class lock. Unlike the real networks, it checks no client key, secret or
 * OAuth 1.0a signature, and it accepts any token it issued for the matching network for as long as
 * the JVM runs.
 */
public final class NetworkServer {

	private static final Pattern OAUTH_HEADER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static HttpServer server;
	static final List posts = new ArrayList();
	static JSONObject user;
	private static final List actions = new ArrayList();
	private static final Map tokens = new HashMap();
	private static long lastId;

	public static int start(File posts) throws Exception {
		try (InputStream in = new FileInputStream(posts)) {
			return start(in);
		}
	}

	/** Starts the server if not running, replaces its posts, installs the redirect; returns the port. */
	public static synchronized int start(InputStream in) throws Exception {
		JSONObject root = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		JSONArray a = root.getJSONArray("posts");
		user = root.getJSONObject("user");
		posts.clear();
		actions.clear();
		lastId = 0;
		for (int i = 0; i < a.length(); i++)
			posts.add(a.getJSONObject(i).put("ms", Feeds.parse(a.getJSONObject(i).getString("time"), "yyyy-MM-dd'T'HH:mm:ssX")));
		posts.sort((x, y) -> Long.compare(((JSONObject) x).optLong("ms"), ((JSONObject) y).optLong("ms")));
		for (Object p : posts)
			((JSONObject) p).put("id", ++lastId);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", NetworkServer::handle);
			server.start();
		}
		Redirect.install(server.getAddress().getPort());
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		System.clearProperty("stub.network.port");
	}

	/** Writes received so far: {"network", "action" (update|comment|like|repost), "post", "text"}. */
	public static synchronized List actions() {
		return new ArrayList(actions);
	}

	public static void main(String[] args) throws Exception {
		System.out.println("NetworkServer: http://127.0.0.1:" + start(new File(args[0])) + "/<host><path>");
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		String location = null;
		byte[] image = null;
		synchronized (NetworkServer.class) {
			try {
				String uri = ex.getRequestURI().getPath();
				int slash = uri.indexOf('/', 1);
				String host = slash < 0 ? uri.substring(1) : uri.substring(1, slash);
				String path = slash < 0 ? "" : uri.substring(slash);
				String net = Feeds.network(host);
				Map q = new HashMap();
				params(ex.getRequestURI().getRawQuery(), q);
				params(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), q);
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				// Only the name="value" pairs of the Authorization header are read. The
				// oauth_signature, oauth_nonce and oauth_timestamp values are never checked,
				// whereas a real OAuth 1.0a provider rejects a request whose signature does not
				// match.
				for (Matcher m = OAUTH_HEADER.matcher(auth == null ? "" : auth); m.find(); )
					q.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
				String token = (String) (q.containsKey("access_token") ? q.get("access_token") : q.get("oauth_token"));
				if (path.matches(".*(request_token|requestToken)")) {
					String t = issue("rt", net, (String) q.get("oauth_callback"));
					body = "oauth_token=" + t + "&oauth_token_secret=s" + t + "&oauth_callback_confirmed=true";
				} else if (path.matches(".*(authorize|authenticate|dialog/oauth)/?")) {
					String cb = token != null ? valid(token, "rt", net) : (String) q.get("redirect_uri");
					if (cb != null) {
						String grant = token != null ? "oauth_token=" + token + "&oauth_verifier=" + issue("v", net, null)
							: "code=" + issue("c", net, null);
						location = cb + (cb.contains("?") ? "&" : "?") + grant;
					}
					code = cb == null ? 401 : 302;
					body = cb == null ? "{\"error\":\"invalid token\"}" : "";
				} else if (path.matches(".*(access_token|accessToken)")) {
					boolean two = q.containsKey("code");
					String grant = (String) q.get(two ? "code" : "oauth_verifier");
					code = valid(grant, two ? "c" : "v", net) == null ? 401 : 200;
					String t = code == 401 ? null : issue("at", net, null);
					// A code or verifier works only once, as at the real networks. The access
					// token issued here is never removed or checked for expiry, even though the
					// Facebook reply announces an expiry.
					tokens.remove(grant);
					if (code == 401)
						body = "{\"error\":\"invalid_grant\"}";
					else if (!two)
						body = "oauth_token=" + t + "&oauth_token_secret=s" + t;
					else
						body = "facebook".equals(net) ? "access_token=" + t + "&expires=5183999" : new JSONObject().put("access_token", t).toString();
				} else if ("GET".equals(ex.getRequestMethod()) && path.matches(".*(\\.(png|jpg)|/picture|/avatar/\\d+)")) {
					// Pictures are public, on any host: a square of the address's own colour.
					image = picture(host + path);
					body = "";
				} else if (valid(token, "at", net) == null) {
					code = "facebook".equals(net) ? 400 : 401;
					if ("facebook".equals(net))
						body = "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
					else if ("vk".equals(net))
						body = "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: access_token have heen expired.\"}}";
					else
						body = "{\"error\":\"invalid token\"}";
				} else if ("POST".equals(ex.getRequestMethod())) {
					JSONObject a = write(net, path + " " + q.get("method"), q);
					code = a != null && ("repost".equals(a.get("action")) || "yammer".equals(net)) ? 201 : 200;
					body = a == null ? null : new JSONObject().put("id", a.get("post")).toString();
				} else
					body = Feeds.feed(net, path, q);
				if (body == null) {
					code = 404;
					body = "{\"error\":\"not found\"}";
				}
			} catch (Exception e) {
				code = 500;
				body = String.valueOf(e);
			}
		}
		byte[] b = image != null ? image : body.getBytes("UTF-8");
		if (location != null)
			ex.getResponseHeaders().set("Location", location);
		String type = body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain";
		ex.getResponseHeaders().set("Content-Type", image != null ? "image/png" : type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static JSONObject write(String net, String what, Map q) throws Exception {
		String kind = null;
		if (what.matches(".*(update\\.json|/feed|wall\\.post|messages\\.json) .*"))
			kind = "update";
		else if (what.matches("(?i).*comment.*"))
			kind = "comment";
		else if (what.matches("(?i).*like.*"))
			kind = "like";
		else if (what.matches(".*/retweet/.*"))
			kind = "repost";
		String text = first(q, "status", "message", "text", "comment_text", "body");
		String id = first(q, "post_id", "photo_id", "id");
		if (id == null && "facebook".equals(net))
			id = what.split("/")[1];
		if (kind == null || "update".equals(kind) && text == null)
			return null;
		if ("update".equals(kind)) {
			id = String.valueOf(++lastId);
			JSONObject post = new JSONObject(user.toString()).put("network", net).put("text", text).put("id", lastId);
			posts.add(post.put("ms", System.currentTimeMillis() / 1000 * 1000));
		} else if (Feeds.find(net, id) == null)
			return null;
		JSONObject a = new JSONObject().put("network", net).put("action", kind).put("post", id).putOpt("text", text);
		actions.add(a);
		return a;
	}

	private static String first(Map q, String... keys) {
		for (String k : keys)
			if (q.get(k) != null)
				return (String) q.get(k);
		return null;
	}

	private static String issue(String kind, String net, String extra) {
		String t = kind + UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, new String[] {net, extra == null ? "" : extra});
		return t;
	}

	/** The token's extra (the OAuth 1.0a callback) when it is one of ours of this kind and network, else null. */
	private static String valid(String token, String kind, String net) {
		String[] t = token == null ? null : (String[]) tokens.get(token);
		return token != null && token.startsWith(kind) && t != null && t[0].equals(net) ? t[1] : null;
	}

	private static void params(String s, Map q) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			q.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
		}
	}

	private static byte[] picture(String address) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(address.hashCode() & 0xffffff));
		g.fillRect(0, 0, 48, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
