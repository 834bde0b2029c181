/*
 * Stand-in for the video server, which can't be had here: answers
 * /video/downloadfile.jsp?fname=NAME from a folder of segment files, taken in
 * name order. An empty fname gets the first segment, fname=X the one after X.
 * The response header "header" names the segment served; when nothing comes
 * after X yet it is "n" and the body is empty.
 *
 * java server.VideoServer FOLDER [PORT]   (port 8081 by default)
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class VideoServer implements HttpHandler {

	private final File folder;

	public VideoServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 8081);
		System.out.println("Serving " + args[0] + " at http://localhost:"
				+ server.getAddress().getPort() + "/video/downloadfile.jsp?fname=");
	}

	/** Starts a server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/video/downloadfile.jsp", new VideoServer(folder));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String after = "";
		if (query != null && query.startsWith("fname="))
			after = URLDecoder.decode(query.substring(6), "UTF-8");
		String[] names = folder.list();
		Arrays.sort(names);
		String next = null;
		for (int i = 0; i < names.length && next == null; ++i)
			if (names[i].compareTo(after) > 0)
				next = names[i];
		byte[] body = next == null ? new byte[0] : Files.readAllBytes(new File(
				folder, next).toPath());
		exchange.getResponseHeaders().set("header", next == null ? "n" : next);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
