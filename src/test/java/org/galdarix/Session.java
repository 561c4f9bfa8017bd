package org.galdarix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.galdarix.bean.UserInfo;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ServerConfigUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import backend.Backend;
import backend.SessionApi;

/**
 * Users for the tests: registered on the backend stand-in through its HTTP calls, and signed in to
 * the app by storing the config, token and user as the app's own start and login store them.
 */
public final class Session {

	private static long next = System.currentTimeMillis() % 100000000L;

	private Session() {
	}

	/** A new user on the server (with its chat account); returns its token. */
	public static String register(String mobile, String password) throws Exception {
		Backend.start();
		call("getSmsVerifyCodeUrl", "mobile=" + enc(Encrypter.encrypt(mobile)) + "&exist=false", null);
		String[] token = new String[1];
		call("regeditUrl", "mobile=" + mobile + "&password=" + enc(Encrypter.encrypt(password)) + "&validateCode="
				+ SessionApi.smsCodeOf(mobile), token);
		return token[0];
	}

	/** Registers a new user and signs the app in as it. */
	public static UserInfo signIn() throws Exception {
		String token = register(newMobile(), "secret1");
		return signIn(token);
	}

	/** Signs the app in with a token of the server. */
	public static UserInfo signIn(String token) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		forgetEarlierTests();
		SharePreferenceUtil sp = SharePreferenceUtil.getInstance(app);
		sp.putServerConfig(get(app.getString(R.string.server_config_url) + "?version=", null));
		sp.setUserToken(token);
		String body = get(Backend.host() + app.getString(R.string.web_login_url), token);
		UserInfo user = GsonUtils.fromJson(new JSONObject(body).getJSONObject("user").toString(), UserInfo.class);
		sp.setUser(user);
		return user;
	}

	/**
	 * The app keeps its preferences and server config in statics, bound to the Application of the
	 * test that first used them; each test has an Application of its own.
	 */
	public static void forgetEarlierTests() throws Exception {
		for (Class<?> c : new Class<?>[] { SharePreferenceUtil.class, ServerConfigUtil.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c || f.getName().equals("serverAddressMap")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	public static synchronized String newMobile() {
		return "13" + String.format("%09d", next++ % 1000000000L);
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static void call(String resource, String form, String[] token) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(resource, "string", app.getPackageName());
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + app.getString(id)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 200) {
			throw new AssertionError(resource + ": " + c.getResponseCode() + " " + read(c.getErrorStream()));
		}
		if (token != null) {
			token[0] = c.getHeaderField("Set-Cookie").replaceFirst("^userToken=([^;]*).*$", "$1");
		}
	}

	private static String get(String url, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (token != null) {
			c.setRequestProperty("Cookie", "userToken=" + token);
		}
		if (c.getResponseCode() != 200) {
			throw new AssertionError(url + ": " + c.getResponseCode());
		}
		return read(c.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
