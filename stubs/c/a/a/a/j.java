// Stand-in for scribe 1.3.7's shrunk Twitter API class.
package c.a.a.a;

public class j extends org.scribe.builder.api.TwitterApi {
}
