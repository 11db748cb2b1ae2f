/*
 * Replacement of the picture web server (http://127.0.0.1:8090/<ObjectType>/<id>/<file>, the URLs of
 * stubs/server/data/places.xml), which can't be had here: the JDK's HTTP server answering a GET with
 * the file of FtpServer's home folder at that path, or 404. A place's detail.html and pay.html,
 * which the data links to, are generated from the place's folder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class PictureServer {
	private static final Logger logger = Logger.getLogger(PictureServer.class);

	private static HttpServer server;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
			s.createContext("/", PictureServer::answer);
			s.start();
			server = s;
			logger.debug("picture server on " + s.getAddress());
		} catch (IOException e) {
			throw new IllegalStateException("picture server can't start", e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File root = FtpServer.ROOT.getCanonicalFile();
		File file = new File(root, path).getCanonicalFile();
		boolean inside = file.toPath().startsWith(root.toPath());
		byte[] body = null;
		if (inside && file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else if (inside && path.endsWith(".html") && file.getParentFile().isDirectory()) {
			// e.g. /E_ScenicSpot/301/detail.html: a page naming the place's folder and the page
			body = ("<html><body><h1>" + root.toPath().relativize(file.getParentFile().toPath()) + "</h1><p>"
					+ file.getName() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		}
		logger.debug("GET " + path + (body == null ? " 404" : " 200"));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
