/*
 * Stand-in for the game's music server, which can't be had here: a small HTTP server on this
 * machine that serves the files of one folder (stubs/music) by the name at the end of the
 * requested path, with their Content-Length, and answers 404 for a name it doesn't hold. The
 * game's URLs stay as they are; the JVM's http.proxyHost and http.proxyPort point them here.
 *
 * Start it with: java stubs/musicserver/MusicServer.java [port] [folder]   (8080 and stubs/music by default)
 */
package musicserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MusicServer {

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "stubs/music");
		start(port, folder);
		System.out.println("Music server on 127.0.0.1:" + port + " serving " + folder);
	}
}
