// Stand-in for the social networks' servers: sends every host but this machine to the local NetworkServer.
package stub.network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Installs JVM-wide http and https handlers. Unlike the JDK's own handlers, they ignore any given
 * proxy for non-local hosts and fetch those hosts over plain HTTP from the local server, without
 * TLS.
 */
final class Redirect extends URLStreamHandler {

	private final URL context, plain;

	private Redirect(URL context, URL plain) {
		this.context = context;
		this.plain = plain;
	}

	/** Once per JVM; the port lives in a system property, so every class loader's copy sees it. */
	static void install(int port) throws IOException {
		synchronized (System.getProperties()) {
			System.setProperty("stub.network.port", String.valueOf(port));
			if (System.getProperty("stub.network.redirect") != null) return;
			URL plain = new URL("http://127.0.0.1/");
			final Redirect http = new Redirect(plain, plain), https = new Redirect(new URL("https://127.0.0.1/"), plain);
			try {
				URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? http : "https".equals(p) ? https : null);
			} catch (Error alreadySet) {
			}
			System.setProperty("stub.network.redirect", "on");
		}
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return openConnection(u, null);
	}

	@Override
	protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
		String port = System.getProperty("stub.network.port"), host = u.getHost().toLowerCase();
		if (port != null && !host.equals("127.0.0.1") && !host.equals("localhost"))
			return new URL(plain, "http://127.0.0.1:" + port + "/" + host + u.getFile()).openConnection(Proxy.NO_PROXY);
		URL real = new URL(context, u.toString());
		return proxy == null ? real.openConnection() : real.openConnection(proxy);
	}

	@Override
	protected int getDefaultPort() {
		return context.getDefaultPort();
	}
}
