package org.galdarix.help;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import backend.Backend;

/** Calls to the backend stand-in as another user's app would make them, to set up what a test needs. */
public final class Server {

	private Server() {
	}

	/** POST (PUT and DELETE tunnelled as the app does) of a form to the path of a url resource, 1$ = id. */
	public static String call(String token, String method, String resource, long id, String form) throws Exception {
		HttpURLConnection c = post(token, method, resource, id, form);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		c.getInputStream().transferTo(body);
		return body.toString("UTF-8");
	}

	private static HttpURLConnection post(String token, String method, String resource, long id, String form)
			throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String path = app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
		String url = Backend.host() + path.replace("1$", String.valueOf(id));
		if (!"post".equals(method)) {
			url += (url.contains("?") ? "&" : "?") + "_method=" + method;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Cookie", "userToken=" + token);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 200) {
			throw new AssertionError(resource + ": " + c.getResponseCode());
		}
		return c;
	}

	/** A group made by the user of the token; returns its id. */
	public static long group(String token, String name) throws Exception {
		return Long.parseLong(post(token, "post", "createCommunity", 0, "com.name=" + java.net.URLEncoder.encode(name, "UTF-8"))
				.getHeaderField("Location"));
	}

	/** GET of the path of a url resource with a query. */
	public static String get(String token, String resource, String query) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String path = app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + path + "?" + query).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		if (c.getResponseCode() != 200) {
			throw new AssertionError(resource + ": " + c.getResponseCode());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		c.getInputStream().transferTo(body);
		return body.toString("UTF-8");
	}

	/** The id of the user of a token. */
	public static long id(String token) throws Exception {
		return new org.json.JSONObject(get(token, "web_login_url", "")).getJSONObject("user").getLong("id");
	}

	/** Makes two users contacts: one asks, the other agrees. */
	public static void befriend(String token, String other) throws Exception {
		call(token, "post", "contactsUrl", 0, "targetId=" + id(other));
		call(other, "post", "contactsUrl", 0, "targetId=" + id(token));
	}

	/** A help published by the user of the token; returns its id. */
	public static long help(String token, String body, int point) throws Exception {
		String answer = call(token, "post", "web_publish_help", 0, "validHour=24&message.point=" + point
				+ "&message.lat=39.9&message.lng=116.4&message.address=" + java.net.URLEncoder.encode("北京", "UTF-8")
				+ "&message.body=" + java.net.URLEncoder.encode(body, "UTF-8"));
		return new org.json.JSONObject(answer).getLong("id");
	}
}
