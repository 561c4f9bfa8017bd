package org.galdarix.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.common.security.Encrypter;
import org.galdarix.services.RemoteService;
import org.galdarix.services.XmppManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import backend.Backend;

/**
 * What the chat tests share: users on the server (one of them the app's, the others logged in to
 * Prosody with Smack as "the other user"), and the app's RemoteService bound for the screens.
 */
final class ChatUsers {

	private static final List<XMPPTCPConnection> connections = new ArrayList<XMPPTCPConnection>();

	private static RemoteService service;

	private static final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	private ChatUsers() {
	}

	/** The app's chat service: every screen that binds RemoteService gets this one. */
	static XmppManager startService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(RemoteService.class).create().get();
		XmppManager xmpp = (XmppManager) service.onBind(new Intent(app, RemoteService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), xmpp);
		// Robolectric delivers broadcasts to registered receivers only: register those the
		// manifest declares for the relation-change actions, as the system would deliver to them.
		for (String action : new String[] { "xmpp.action.contacter.changed", "xmpp.action.group.changed" }) {
			for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0)) {
				try {
					BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance();
					app.registerReceiver(receiver, new IntentFilter(action));
					receivers.add(receiver);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return xmpp;
	}

	/** Until the service has logged in and listens (the reconnect receiver is its last registration). */
	static void waitForLogin() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Ui.until(() -> app.getRegisteredReceivers().stream().anyMatch(w -> w.context == service.getBaseContext()
				&& w.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
	}

	/** Logs the service and the other users out of Prosody. */
	static void stop(XmppManager xmpp) throws Exception {
		if (xmpp != null) {
			xmpp.disconnect();
		}
		for (XMPPTCPConnection c : connections) {
			c.disconnect();
		}
		connections.clear();
		for (BroadcastReceiver r : receivers) {
			RuntimeEnvironment.getApplication().unregisterReceiver(r);
		}
		receivers.clear();
	}

	/** The texts each shown row of a list shows, after the frames due have been drawn. */
	static List<List<String>> rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(Ui.texts(list.getChildAt(i), new ArrayList<String>()));
		}
		return rows;
	}

	static View child(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (Ui.texts(group.getChildAt(i), new ArrayList<String>()).contains(text)) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** A user of the server. */
	static class User {
		final String token;
		final long id;
		final String name;
		XMPPTCPConnection xmpp;
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		private final JSONObject user;

		private long sent;

		User() throws Exception {
			token = Session.register(Session.newMobile(), "secret1");
			user = new JSONObject(http("GET", "web_login_url", null)).getJSONObject("user");
			id = user.getLong("id");
			name = user.getString("userName");
		}

		/** A new user that the app signs in as. */
		static User app() throws Exception {
			User me = new User();
			Session.signIn(me.token);
			return me;
		}

		/** Logs in to Prosody with Smack; chat messages to it are kept in received. */
		User online() throws Exception {
			ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "galdarix.local");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			xmpp = new XMPPTCPConnection(config);
			connections.add(xmpp);
			xmpp.connect();
			xmpp.addPacketListener(p -> received.add((Message) p), new MessageTypeFilter(Message.Type.chat));
			xmpp.login("user-" + id, Encrypter.decrypt(user.getString("ofPwd")));
			return this;
		}

		/** A text chat message as the app's first one to a user (XmppManager.sendMessage). */
		void chat(long to, String text) throws Exception {
			Message m = new Message("user-" + to + "@galdarix.local", Message.Type.chat);
			// each message its own millisecond, as a person types them
			sent = Math.max(System.currentTimeMillis(), sent + 1);
			m.addSubject("time", String.valueOf(sent));
			m.addSubject("sessionTime", String.valueOf(System.currentTimeMillis()));
			m.addSubject("nickname", name);
			m.setBody(text);
			xmpp.sendPacket(m);
		}

		String post(String resource, String form) throws Exception {
			return http("POST", resource, form);
		}

		String http(String method, String resource, String form) throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			int res = app.getResources().getIdentifier(resource, "string", app.getPackageName());
			HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + app.getString(res)).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Cookie", "userToken=" + token);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			assertEquals(resource, 200, c.getResponseCode());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(out);
			}
			return out.toString("UTF-8");
		}
	}
}
