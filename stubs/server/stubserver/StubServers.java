package stubserver;

/**
 * Starts the replacements of the servers the app reaches, all on 127.0.0.1 (see the README):
 * the app server. Each start is idempotent.
 */
public final class StubServers {

	private StubServers() {
	}

	public static synchronized void startAll() {
		AppServer.start();
	}
}
