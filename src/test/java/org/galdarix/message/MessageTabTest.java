/*
 * Tests the message tab and the app's RemoteService against the live server: peers chat over
 * Smack, and HTTP posts to the backend make the server send notices to the app's user. The first
 * test checks the rows the tab builds from a conversation and a contact request, deleting the
 * request through the long-press popup, the stored rows a reopened tab reads and the chat a row
 * opens. The second checks the notifications the service posts, by id, with their title, text and
 * target screen. The xmpp field carries the service's manager to the @After cleanup.
 */
package org.galdarix.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Ui;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.activitys.message.TabMessageActivity;
import org.galdarix.manager.ContactManager;
import org.galdarix.services.XmppManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The message tab and the service side: other users chat over Prosody and the server
 * sends its notices through it; the app's RemoteService receives, stores, broadcasts and notifies.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

	private XmppManager xmpp;

	@After
	public void stop() throws Exception {
		ChatUsers.stop(xmpp);
	}

	/**
	 * Each call builds a new tab, which reads its rows again from what the app stored.
	 */
	private TabMessageActivity openTab() {
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(TabMessageActivity.class, new Intent(app, TabMessageActivity.class)).setup()
				.get();
	}

	@Test
	public void conversationsAndNoticesShowInTheMessageTab() throws Exception {
		ChatUsers.User peer = new ChatUsers.User().online();
		ChatUsers.User asker = new ChatUsers.User();
		ChatUsers.User me = ChatUsers.User.app();
		xmpp = ChatUsers.startService();
		TabMessageActivity tab = openTab();
		ChatUsers.waitForLogin();
		ListView list = (ListView) tab.findViewById(R.id.sysMessageContainer);
		// The list stays hidden while there is nothing to show.
		assertEquals(View.GONE, list.getVisibility());

		peer.chat(me.id, "你好");
		peer.chat(me.id, "在吗");
		// The asker never logs in to chat; this backend call alone makes the server send the app a
		// contact-request notice.
		asker.post("contactsUrl", "targetId=" + me.id);
		// The chat row shows the peer's name, the latest text and an unread count of 2.
		List<String> chatRow = Arrays.asList(peer.name, "在吗", "2");
		List<String> noticeRow = Arrays.asList(asker.name, asker.name + " 请求添加你为联系人", "1");
		// The notice, which came last, is the first row and the conversation the second.
		Ui.until(() -> list.isShown() && ChatUsers.rows(list).size() == 2
				&& ChatUsers.rows(list).get(0).containsAll(noticeRow) && ChatUsers.rows(list).get(1).containsAll(chatRow));

		// Long press the friend request and delete it; opened again, the tab reads what is stored.
		View notice = ChatUsers.child(list, asker.name);
		// The long-click listener is called directly, with the row's real position.
		list.getOnItemLongClickListener().onItemLongClick(list, notice, list.getPositionForView(notice), 0);
		// The delete confirmation shows as a popup window; the child showing the confirm text is
		// clicked.
		ViewGroup dialog = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		ChatUsers.child(dialog, tab.getString(R.string.confirm_delete_sysmessage)).performClick();
		// Only the conversation is left in storage, so the reopened tab has one row.
		tab = openTab();
		ListView stored = (ListView) tab.findViewById(R.id.sysMessageContainer);
		Ui.until(() -> ChatUsers.rows(stored).size() == 1 && ChatUsers.rows(stored).get(0).containsAll(chatRow));

		View chat = stored.getChildAt(0);
		// Clicking the row starts ChatActivity for the peer, and its unread badge is hidden.
		stored.performItemClick(chat, 0, 0);
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(peer.id, next.getLongExtra("chat.targetId", -1));
		assertEquals(View.GONE, chat.findViewById(R.id.messageUnreadNumber).getVisibility());
	}

	@Test
	public void noticesAreStoredNotifiedAndResyncContacts() throws Exception {
		ChatUsers.User peer = new ChatUsers.User().online();
		ChatUsers.User me = ChatUsers.User.app();
		xmpp = ChatUsers.startService();
		openTab();
		ChatUsers.waitForLogin();
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears earlier notifications so each id looked up below was posted by this test.
		nm.cancelAll();

		peer.chat(me.id, "你好");
		// A chat message from a peer is notified under id 1 and opens ChatActivity.
		Ui.until(() -> shadowOf(nm).getNotification(1) != null);
		assertNotification(shadowOf(nm).getNotification(1), peer.name, "你好", ChatActivity.class);

		// The peer accepts my contact request (CONFRIM_FIREND and CONTACTER_CHANGED), then offers
		// help on my help request (AID_INTENT).
		me.post("contactsUrl", "targetId=" + peer.id);
		// My request followed by the peer's request back is what makes us contacts.
		peer.post("contactsUrl", "targetId=" + me.id);
		// Publishing a help request returns JSON with its id, which the peer then offers help on.
		long helpId = new JSONObject(me.post("web_publish_help", "message.point=5&message.body=搬家")).getLong("id");
		peer.post("web_aid_intent", "recourseId=" + helpId);
		// Ids 4 and 6 are the help offer and the accepted contact request; the test also waits
		// until the contacts were resynced.
		Ui.until(() -> shadowOf(nm).getNotification(4) != null && shadowOf(nm).getNotification(6) != null
				&& ContactManager.getInstance(app).isContacter(peer.id));
		Intent friend = assertNotification(shadowOf(nm).getNotification(6), peer.name,
				peer.name + " 已同意添加你为联系人", ViewUserActivity.class);
		assertEquals(peer.id, friend.getLongExtra("userId", -1));
		Intent help = assertNotification(shadowOf(nm).getNotification(4), peer.name, peer.name + " 愿意帮助你",
				HelpDetailActivity.class);
		assertEquals(helpId, help.getLongExtra("helpId", -1));
	}

	/**
	 * Checks the notification's title, text and the screen its content intent starts, and returns
	 * that intent so callers can check its extras.
	 */
	private static Intent assertNotification(Notification n, String title, String text, Class<?> target) {
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(target.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
