package org.galdarix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.galdarix.Ui;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.manager.UserGroupManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** What the activity tests set up: calls to the backend stand-in as a given user, and its stored records. */
final class Stage {

	private Stage() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String token() {
		return SharePreferenceUtil.getInstance(app()).getUserToken();
	}

	/** A call to the stand-in by resource name; answers {status, body, Location header}. */
	static String[] call(String method, String resource, String path, String form, String token) throws Exception {
		Application app = app();
		int id = app.getResources().getIdentifier(resource, "string", app.getPackageName());
		String url = Backend.host() + app.getString(id).replace("1$", path == null ? "" : path);
		if ("GET".equals(method) && form != null) {
			url += "?" + form;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Cookie", "userToken=" + token);
		if ("POST".equals(method) && form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
		}
		return new String[] { String.valueOf(status), out.toString("UTF-8"), c.getHeaderField("Location") };
	}

	/** A new group made by the token's user on the server; its id. */
	static long group(String token, String name) throws Exception {
		String[] r = call("POST", "createCommunity", null, "com.name=" + enc(name) + "&com.description="
				+ enc(name + " 简介") + "&com.lat=39.915119&com.lng=116.403963&com.address=" + enc("北京"), token);
		return Long.parseLong(r[2].trim());
	}

	/**
	 * An activity published on the server by the token's user in the group: running since an hour, ending in
	 * five, applications open for one more hour, at the place the location stand-in reports; more form fields
	 * in extra (e.g. "&activity.joinValid=true"). Its id.
	 */
	static long activity(String token, long groupId, String subject, String extra) throws Exception {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		String form = "activity.communityId=" + groupId + "&activity.subject=" + enc(subject) + "&activity.body="
				+ enc(subject + "，欢迎参加") + "&activity.startTime=" + enc(f.format(now - 3600000)) + "&activity.endTime="
				+ enc(f.format(now + 5 * 3600000)) + "&activity.dueTime=" + enc(f.format(now + 3600000))
				+ "&activity.lat=39.915119&activity.lng=116.403963&activity.address=" + enc("天安门") + extra;
		String[] r = call("POST", "web_publish_activity", null, form, token);
		assertOk(r);
		return new org.json.JSONObject(r[1]).getLong("id");
	}

	/** An activity (see activity) of a new user in a new group of its own: {the user's token, the activity id}. */
	static String[] hostedActivity(String subject, String extra) throws Exception {
		String[] host = user();
		return new String[] { host[0], String.valueOf(activity(host[0], group(host[0], subject + "群" + host[1]), subject, extra)) };
	}

	static void assertOk(String[] answer) {
		if (!"200".equals(answer[0])) {
			throw new AssertionError(answer[0] + " " + answer[1]);
		}
	}

	/** A new user on the server: {token, id}. */
	static String[] user() throws Exception {
		String token = org.galdarix.Session.register(org.galdarix.Session.newMobile(), "secret1");
		String[] me = call("GET", "web_login_url", null, null, token);
		return new String[] { token, String.valueOf(new org.json.JSONObject(me[1]).getJSONObject("user").getLong("id")) };
	}

	/** The user's chat connection to Prosody (as the server made the account); the bodies it receives go to inbox. */
	static org.jivesoftware.smack.tcp.XMPPTCPConnection chat(long userId, java.util.List<String> inbox) throws Exception {
		org.jivesoftware.smack.ConnectionConfiguration config = new org.jivesoftware.smack.ConnectionConfiguration(
				"127.0.0.1", 5222, "galdarix.local");
		config.setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled);
		org.jivesoftware.smack.tcp.XMPPTCPConnection c = new org.jivesoftware.smack.tcp.XMPPTCPConnection(config);
		c.addPacketListener(p -> inbox.add(((org.jivesoftware.smack.packet.Message) p).getBody()),
				new org.jivesoftware.smack.filter.PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		c.connect();
		c.login("user-" + userId, (String) record("users", userId).get("xmppPassword"), "test");
		return c;
	}

	/** The app's own group sync (as after login), so the signed-in user's groups are in user_group. */
	static void syncGroups() {
		final boolean[] done = new boolean[1];
		UserService.getInstance(app()).loadMyRelation(app(), "group", new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... obj) {
				done[0] = true;
			}
		});
		Ui.until(() -> done[0]);
		Ui.until(() -> !UserGroupManager.getInstance(app()).listJoinGroup().isEmpty());
	}

	/** A stored record of the stand-in (table = a field name of backend.Store). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> record(String table, long id) throws Exception {
		Field f = Class.forName("backend.Store").getDeclaredField(table);
		f.setAccessible(true);
		return ((Map<Long, Map<String, Object>>) f.get(null)).get(id);
	}

	/** The texts of the text views under a view (also one not on the screen, such as a list row). */
	static java.util.List<String> texts(android.view.View view, java.util.List<String> out) {
		if (view.getVisibility() != android.view.View.VISIBLE) {
			return out;
		}
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
			out.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Lets the screen's delayed steps run (they wait up to 300 ms). */
	static void later() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}

	/** All stored records of a table of the stand-in. */
	@SuppressWarnings("unchecked")
	static java.util.Collection<Map<String, Object>> records(String table) throws Exception {
		Field f = Class.forName("backend.Store").getDeclaredField(table);
		f.setAccessible(true);
		return ((Map<Long, Map<String, Object>>) f.get(null)).values();
	}

	/** A group whose activities are DONATE ones (the server's own setting of a group). */
	static long donateGroup(String token, String name) throws Exception {
		long id = group(token, name);
		record("groups", id).put("activityType", "DONATE");
		return id;
	}

	static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a;
	}

	/** The next screen the activity started, opened with the intent it built. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
		}
		return start(cls, intent);
	}
}
