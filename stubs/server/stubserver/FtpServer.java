/*
 * Replacement of the app's FTP server (port hostel.ftp.port, default 2121, on 127.0.0.1), which
 * can't be had here: Apache FtpServer with the one user MyFtpClient logs in as, passive mode, and
 * write access. Its home folder target/ftp-root starts as a copy of stubs/server/data/pictures, so
 * the app's uploads (crash/, head photos) don't touch the repo; PictureServer serves the same folder.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.Logger;

public class FtpServer {
	private static final Logger logger = Logger.getLogger(FtpServer.class);
	/** The home folder of the FTP user, and the folder PictureServer serves. */
	public static final File ROOT = new File(System.getProperty("user.dir"), "target/ftp-root");

	private static org.apache.ftpserver.FtpServer server;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			copy(new File(System.getProperty("user.dir"), "stubs/server/data/pictures").toPath(), ROOT.toPath());
			BaseUser user = new BaseUser();
			user.setName("FTP_USER");
			user.setPassword("FTP_PASSWORD");
			user.setHomeDirectory(ROOT.getAbsolutePath());
			user.setAuthorities(List.<Authority>of(new WritePermission()));
			UserManager users = new PropertiesUserManagerFactory().createUserManager();
			users.save(user);

			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("127.0.0.1");
			listener.setPort(Integer.getInteger("hostel.ftp.port", 2121));
			FtpServerFactory factory = new FtpServerFactory();
			factory.setUserManager(users);
			factory.addListener("default", listener.createListener());
			org.apache.ftpserver.FtpServer s = factory.createServer();
			s.start();
			server = s;
			logger.debug("ftp server on 127.0.0.1, home " + ROOT);
		} catch (Exception e) {
			throw new IllegalStateException("ftp server can't start", e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Replaces the folder to with a copy of the folder from. */
	private static void copy(Path from, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		if (Files.exists(to)) {
			try (Stream<Path> old = Files.walk(to)) {
				for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		}
	}
}
