/*
 * Stand-in for the memohost.example server of Speech Notes, JDK only, on 127.0.0.1:80
 * (the app's URLs name no port); stubs/hosts points memohost.example at it.
 * GET /api/firstauth makes a link and its secret hash; POST /api/postdata keeps a note
 * under a link when the hash is the link's; GET /v/<link> shows its notes, oldest first.
 */
package memohost;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class MemoHost {
	private final Map<String, String> hashes = new ConcurrentHashMap<>();
	private final Map<String, List<String>> notes = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public static HttpServer start() throws IOException {
		MemoHost host = new MemoHost();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/firstauth", host::firstAuth);
		server.createContext("/api/postdata", host::postData);
		server.createContext("/v/", host::page);
		server.start();
		return server;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private void firstAuth(HttpExchange ex) throws IOException {
		String link = token(5), hash = token(16);
		notes.put(link, new CopyOnWriteArrayList<>());
		hashes.put(link, hash);
		reply(ex, 200, "{\"error\":\"\",\"url\":\"" + link + "\",\"hash\":\"" + hash + "\"}");
	}

	private void postData(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
		}
		String link = form.getOrDefault("link", ""), text = form.getOrDefault("text", "");
		String error = !hashes.containsKey(link) ? "Unknown link"
				: !hashes.get(link).equals(form.get("hash")) ? "Wrong hash" : "";
		if (error.isEmpty())
			notes.get(link).add(text);
		reply(ex, 200, "{\"error\":\"" + error + "\"}");
	}

	private void page(HttpExchange ex) throws IOException {
		List<String> list = notes.get(ex.getRequestURI().getPath().substring(3));
		if (list == null) {
			reply(ex, 404, "No such link");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (String note : list)
			html.append("<p>").append(note.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</p>\n");
		reply(ex, 200, html.append("</body></html>\n").toString());
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type",
				(body.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
