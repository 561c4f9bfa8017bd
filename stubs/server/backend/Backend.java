// Stand-in for the app's server (stubs/server): a small HTTP backend on 127.0.0.1 answering the app's calls from an in-memory store.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the server (port: system property "backend.port", default 18080), maps each path of
 * src/main/res/values/urls.xml to the handler registered under its resource name and method, and
 * writes the answers: 200 with the handler's body, or {"actionErrors":{"message":…}} with the
 * status of a {@link Fail}.
 */
public class Backend {

	public static final String URLS = "src/main/res/values/urls.xml";

	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create();

	public interface Handler {
		Object handle(Req q) throws Exception;
	}

	private static HttpServer server;

	private static final Map<String, Handler> handlers = new HashMap<String, Handler>();

	private static final List<Object[]> routes = new ArrayList<Object[]>();

	public static int port() {
		return Integer.getInteger("backend.port", 18080);
	}

	public static String host() {
		return "http://127.0.0.1:" + port();
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		readUrls();
		handlers.clear();
		SessionApi.register();
		UserApi.register();
		GroupApi.register();
		HelpApi.register();
		ActivityApi.register();
		NewsApi.register();
		BorrowApi.register();
		MiscApi.register();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		server.createContext("/", Backend::serve);
		server.start();
		System.out.println("backend: listening on " + host());
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
	}

	static void on(String resource, String method, Handler handler) {
		handlers.put(resource + " " + method, handler);
	}

	/** Each path becomes a pattern; "1$" matches the id the code puts there. */
	private static void readUrls() throws IOException {
		routes.clear();
		String xml = new String(Files.readAllBytes(Paths.get(URLS)), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<string name=\"(\\w+)\">([^<]*)</string>").matcher(xml);
		while (m.find()) {
			String path = m.group(2).replace("&amp;", "&");
			path = path.replaceFirst("^https?://[^/]+", "");
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			StringBuilder regex = new StringBuilder();
			for (String part : path.split("1\\$", -1)) {
				if (regex.length() > 0 || path.startsWith("1$")) {
					regex.append("(\\d+)");
				}
				regex.append(Pattern.quote(part));
			}
			routes.add(new Object[] { Pattern.compile(regex.toString()), m.group(1) });
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		Req q = null;
		int status = 200;
		byte[] body;
		try {
			q = new Req(ex);
			Object answer = dispatch(q);
			body = toBytes(answer);
			if (answer instanceof byte[]) {
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			} else if (answer instanceof Page) {
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			} else {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			}
		} catch (Fail f) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			status = f.status;
			body = error(f.getMessage());
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = error(String.valueOf(e));
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		if (q != null) {
			for (String[] h : q.outHeaders) {
				ex.getResponseHeaders().add(h[0], h[1]);
			}
		}
		System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Object dispatch(Req q) throws Exception {
		if (q.path.matches("/img\\d+/.*")) {
			return Store.image(q.path.substring(q.path.indexOf('/', 1) + 1));
		}
		for (Object[] route : routes) {
			Matcher m = ((Pattern) route[0]).matcher(q.path);
			if (m.matches()) {
				Handler h = handlers.get(route[1] + " " + q.method);
				if (h == null) {
					continue;
				}
				if (m.groupCount() > 0) {
					q.pathId = Long.parseLong(m.group(1));
				}
				return h.handle(q);
			}
		}
		throw new Fail(404, "no such call: " + q.method + " " + q.path);
	}

	private static byte[] toBytes(Object answer) {
		if (answer == null) {
			return new byte[0];
		}
		if (answer instanceof byte[]) {
			return (byte[]) answer;
		}
		if (answer instanceof String || answer instanceof Page) {
			return answer.toString().getBytes(StandardCharsets.UTF_8);
		}
		return GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] error(String message) {
		Obj errors = new Obj().with("actionErrors", new Obj().with("message", message));
		return GSON.toJson(errors).getBytes(StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** An HTML answer. */
	static class Page {
		private final String html;

		Page(String title, String text) {
			this.html = "<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
					+ esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
		}

		private static String esc(String s) {
			return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		@Override
		public String toString() {
			return html;
		}
	}

	/** A refused call: its status and the message the app shows. */
	static class Fail extends Exception {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
