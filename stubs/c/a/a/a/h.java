// Stand-in for scribe 1.3.7's shrunk Tumblr API class.
package c.a.a.a;

public class h extends org.scribe.builder.api.TumblrApi {
}
