// Stand-in for scribe 1.3.7's shrunk Flickr API class.
package c.a.a.a;

public class e extends org.scribe.builder.api.FlickrApi {
}
