// Stand-in for scribe 1.3.7's shrunk Response: a = HTTP status, a() = body.
package c.a.d;

import org.scribe.model.Response;

public class i {
	public final int a;
	private final Response response;

	public i(Response response) {
		this.response = response;
		a = response.getCode();
	}

	public String a() {
		return response.getBody();
	}
}
