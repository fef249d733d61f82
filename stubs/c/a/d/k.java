// Stand-in for scribe 1.3.7's shrunk Token: a = token, b = secret.
package c.a.d;

import org.scribe.model.Token;

public class k extends Token {
	public final String a;
	public final String b;

	public k(String token, String secret) {
		super(token, secret);
		a = token;
		b = secret;
	}
}
