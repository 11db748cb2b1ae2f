/*
 * Replacement of the app store download page the update check asks (CheckAppUpdate, setting
 * hostel.update.url), on 127.0.0.1 at that URL's port and path (8092, /update). Like the store,
 * it redirects to the offered file, named <name>_ver_<major>.<minor>.<x>.apk, and sends that file
 * on the second GET: a small file generated from its name, not a real APK. What it offers is set
 * when it starts from hostel.update.offer ("none", the default, or a version such as 3.1.0), or
 * later by offer(); with none offered, the page links no file.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class UpdateServer {
	private static final Logger logger = Logger.getLogger(UpdateServer.class);
	private static final String FILES = "/apk/";

	private static HttpServer server;
	private static volatile String offered;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		offer(System.getProperty("hostel.update.offer", "none"));
		URI url = URI.create(System.getProperty("hostel.update.url", "http://127.0.0.1:8092/update"));
		String page = url.getPath();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		} catch (IOException e) {
			throw new IllegalStateException("update server: port " + url.getPort(), e);
		}
		server.createContext(page, UpdateServer::page);
		server.createContext(FILES, UpdateServer::file);
		server.start();
		logger.info("update server on 127.0.0.1:" + url.getPort() + page + ", offering " + offered);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The version offered from now on: "none" or major.minor.x. */
	public static void offer(String version) {
		offered = "none".equals(version) ? null : version;
	}

	private static String fileName() {
		return "hostel_ver_" + offered + ".apk";
	}

	private static void page(HttpExchange ex) throws IOException {
		if (offered == null) {
			reply(ex, 200, "<html><body>no file offered</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Location", FILES + fileName());
		reply(ex, 302, new byte[0]);
	}

	private static void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(FILES.length());
		if (offered == null || !name.equals(fileName())) {
			reply(ex, 404, new byte[0]);
			return;
		}
		// 4 KB: the file's name over and over.
		byte[] seed = name.getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[4096];
		for (int i = 0; i < body.length; i++) {
			body[i] = seed[i % seed.length];
		}
		reply(ex, 200, body);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		logger.debug(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
