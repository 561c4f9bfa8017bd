// Stand-in for the app's server (stubs/server): the chat accounts it makes in Prosody and the notices it sends through it.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Accounts: user-&lt;id&gt; made with prosodyctl (on the config prosody.sh writes) when a user registers. Notices: messages without a
 * type from the account "notice", subjects keyed by xml:lang (type, relate, time, icon, fromid),
 * the default subject the title, the body the content. Chat being down never fails an HTTP call.
 */
public class Xmpp {

	static final String DOMAIN = "galdarix.local";

	static final String CONFIG = ".prosody/prosody.cfg.lua";

	private static final String NOTICE_ACCOUNT = "notice";

	private static final String NOTICE_PASSWORD = Store.newToken();

	private static XMPPTCPConnection connection;

	static void register(long userId, String password) {
		account("user-" + userId, password);
	}

	/**
	 * Ids start anew with the store: an account left by an earlier run goes first, with the
	 * messages Prosody kept for it while it was offline.
	 */
	private static boolean account(String name, String password) {
		prosodyctl(name, "deluser", name + "@" + DOMAIN);
		return prosodyctl(name, "register", name, DOMAIN, password);
	}

	private static boolean prosodyctl(String name, String... command) {
		try {
			List<String> args = new ArrayList<String>(Arrays.asList("prosodyctl", "--config", CONFIG));
			args.addAll(Arrays.asList(command));
			Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
			String out = new String(Backend.readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
			int rc = p.waitFor();
			System.out.println("backend: prosodyctl " + command[0] + " " + name + " -> " + rc + (out.isEmpty() ? "" : " " + out));
			return rc == 0;
		} catch (IOException | InterruptedException e) {
			System.out.println("backend: prosodyctl " + command[0] + " " + name + " failed: " + e);
			return false;
		}
	}

	/**
	 * Sends a notice to a user: type is a NoticeType name, relate the id it concerns (0 for the
	 * change notices that need none), fromId the user it comes from (0: none).
	 */
	static synchronized void notice(long to, String type, long relate, String title, String body, long fromId,
			String icon) {
		try {
			if (connection == null || !connection.isConnected()) {
				if (connection == null && !account(NOTICE_ACCOUNT, NOTICE_PASSWORD)) {
					return;
				}
				ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				config.setSendPresence(false);
				connection = new XMPPTCPConnection(config);
				connection.connect();
				connection.login(NOTICE_ACCOUNT, NOTICE_PASSWORD, "backend");
			}
			Message m = new Message("user-" + to + "@" + DOMAIN);
			m.setSubject(title == null ? type : title);
			m.addSubject("type", type);
			if (relate != 0) {
				m.addSubject("relate", String.valueOf(relate));
			}
			m.addSubject("time", String.valueOf(Store.now()));
			if (icon != null) {
				m.addSubject("icon", icon);
			}
			if (fromId != 0) {
				m.addSubject("fromid", String.valueOf(fromId));
			}
			m.setBody(body == null || body.isEmpty() ? type : body);
			connection.sendPacket(m);
			System.out.println("backend: notice " + type + " to user-" + to + " relate " + relate);
		} catch (Exception e) {
			System.out.println("backend: notice " + type + " to user-" + to + " not sent: " + e);
		}
	}

	/** A change notice (GROUP_CHANGED, CONTACTER_CHANGED, MY_INFO_CHANGED, MY_GROUP_CHANGED). */
	static void changed(long to, String type) {
		notice(to, type, 0, type, type, 0, null);
	}
}
