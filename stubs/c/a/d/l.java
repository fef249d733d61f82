// Stand-in for scribe 1.3.7's shrunk Verb.
package c.a.d;

import org.scribe.model.Verb;

public final class l {
	public static final Verb GET = Verb.GET;
	public static final Verb POST = Verb.POST;
}
