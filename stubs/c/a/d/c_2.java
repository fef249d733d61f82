// Stand-in for scribe 1.3.7's shrunk OAuthRequest: d() adds a query parameter, c() a body parameter.
package c.a.d;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;

public class c_2 extends OAuthRequest {
	public c_2(Verb verb, String url) {
		super(verb, url);
	}

	public void d(String name, String value) {
		addQuerystringParameter(name, value);
	}

	public void c(String name, String value) {
		addBodyParameter(name, value);
	}
}
