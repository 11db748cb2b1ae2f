package stubserver;

/**
 * Starts the replacements of the servers the app reaches, all on 127.0.0.1 (see the README):
 * the app server, the FTP server, the picture web server, the update page and the OTA web
 * service. Each start is idempotent.
 */
public final class StubServers {

	private StubServers() {
	}

	public static synchronized void startAll() {
		AppServer.start();
		FtpServer.start();
		PictureServer.start();
		UpdateServer.start();
		OtaServer.start();
	}
}
