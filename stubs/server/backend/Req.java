// Stand-in for the app's server (stubs/server): one request as the handlers see it.
package backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Method (POST ?_method=put|delete counts as PUT|DELETE), parameters from the query, a form body or
 * a multipart body (repeated names kept as lists; file parts, names ending in "upload", are stored as
 * images and stand as their image ids), the user of the userToken cookie, and the headers to send
 * back.
 */
public class Req {

	final String path;
	String method;
	long pathId;
	final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	final List<String[]> outHeaders = new ArrayList<String[]>();
	final String token;

	Req(HttpExchange ex) throws IOException {
		path = ex.getRequestURI().getRawPath();
		method = ex.getRequestMethod().toUpperCase();
		parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = Backend.readAll(ex.getRequestBody());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
		List<String> tunnel = params.remove("_method");
		if ("POST".equals(method) && tunnel != null) {
			method = tunnel.get(0).toUpperCase();
		}
		String t = null;
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("userToken")) {
					t = kv[1].replace("\"", "");
				}
			}
		}
		token = t;
	}

	private void parseForm(String form) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			add(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = new String(part.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1),
					StandardCharsets.UTF_8);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			if (head.contains("filename=")) {
				add(name.group(1), Store.putImage(bytes));
			} else {
				add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	/** The signed-in user's id; 401 when the token is unknown. */
	long me() throws Backend.Fail {
		Long id = Store.tokens.get(token);
		if (id == null) {
			throw new Backend.Fail(401, "请先登录");
		}
		return id;
	}

	/** The signed-in user's record. */
	Obj meUser() throws Backend.Fail {
		return Store.users.get(me());
	}

	/** The signed-in user's id, or 0 when nobody is signed in. */
	long meOr0() {
		Long id = Store.tokens.get(token);
		return id == null ? 0 : id;
	}

	String str(String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	/** A parameter the call cannot do without: 400 when it is missing. */
	String need(String name) throws Backend.Fail {
		String v = str(name);
		if (v == null || v.isEmpty()) {
			throw new Backend.Fail(400, "缺少参数 " + name);
		}
		return v;
	}

	long longNum(String name) throws Backend.Fail {
		try {
			return Long.parseLong(need(name).trim());
		} catch (NumberFormatException e) {
			throw new Backend.Fail(400, "参数错误 " + name);
		}
	}

	long longNum(String name, long dflt) throws Backend.Fail {
		String v = str(name);
		return v == null || v.isEmpty() || v.equals("null") ? dflt : longNum(name);
	}

	double dbl(String name, double dflt) {
		try {
			return Double.parseDouble(str(name));
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	List<String> list(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	void header(String name, String value) {
		outHeaders.add(new String[] { name, value });
	}

	/** The session cookie, sent as the first Set-Cookie header. */
	void setToken(String value) {
		outHeaders.add(0, new String[] { "Set-Cookie", "userToken=" + value + "; Path=/" });
	}
}
