// Stand-in for scribe 1.3.7's shrunk Facebook API class.
package c.a.a.a;

public class d extends org.scribe.builder.api.FacebookApi {
}
