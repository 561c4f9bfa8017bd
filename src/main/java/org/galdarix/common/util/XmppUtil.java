package org.galdarix.common.util;

import android.app.Application;

import org.jivesoftware.smack.packet.Message;
import org.galdarix.common.Constants;

public class XmppUtil {

	/**
	 * The chat address of a user: "user-<id>@<xmpp_service_name>", the service name taken from the
	 * server config.
	 */
	public static String getJid(Long userId, Application application) {
		return Constants.XMPP_USER_PREFIX + userId + "@"
				+ ServerConfigUtil.getConfig(application, "xmpp_service_name");
	}

	/**
	 * True when the message has no body text (null or blank).
	 */
	public static boolean isEmpty(Message message) {
		return StringUtil.isEmpty(message.getBody());
	}
}
