/*
 * Drives ChatActivity in Robolectric against the live chat server and backend, with the app signed
 * in as a fresh user and each peer a separate Smack connection whose incoming chat messages queue
 * up in its received field. chatFromTab starts the app's service, opens the message tab, waits for
 * login, has the peer greet the app and opens the chat from the row that greeting makes. The tests
 * then type into the screen, answer the "+" panel's pickers and take what the peer gets, one
 * message per next call, in arrival order. The xmpp field carries the service's manager from setup
 * to the @After cleanup.
 */
package org.galdarix.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Ui;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.activitys.message.TabMessageActivity;
import org.galdarix.bean.Message.MessageFromType;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.manager.MessageManager;
import org.galdarix.services.XmppManager;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Chatting with another user from the message tab (text with emoji, pictures uploaded to the
 * server, a place), received live over Prosody; and the chat's stored sessions and read state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Only chatFromTab sets this; the group test leaves it null, and ChatUsers.stop skips the
	 * disconnect when it is null.
	 */
	private XmppManager xmpp;

	@After
	public void stop() throws Exception {
		// Runs after every test, failed ones included, so peer connections and the receivers
		// startService registered do not carry into the next test.
		ChatUsers.stop(xmpp);
	}

	/** Signs in, logs the app in to chat, lets the peer say hello and opens that chat from the message tab. */
	private ActivityController<ChatActivity> chatFromTab(ChatUsers.User peer, ChatUsers.User me) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Bound before the tab is built, so the tab's bindService call gets this same manager.
		xmpp = ChatUsers.startService();
		TabMessageActivity tab = Robolectric
				.buildActivity(TabMessageActivity.class, new Intent(app, TabMessageActivity.class)).setup().get();
		// The greeting is sent only once the service is listening, so it reaches the app live.
		ChatUsers.waitForLogin();
		peer.chat(me.id, "你好");
		ListView list = (ListView) tab.findViewById(R.id.sysMessageContainer);
		// rows idles the main looper for 50 ms on each poll, which lets the tab's posted updates
		// run; one row is the peer's conversation.
		Ui.until(() -> ChatUsers.rows(list).size() == 1);
		// The click makes the tab start ChatActivity; the shadow hands back that intent so the
		// chat screen is built with the extras the tab chose.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup();
		TextView from = (TextView) chat.get().findViewById(R.id.chatFrom);
		// The screen is ready once its header shows the peer's name and the greeting has been read
		// back into the list.
		Ui.until(() -> peer.name.equals(from.getText().toString()) && shown(chat.get()).contains("你好"));
		return chat;
	}

	private static List<String> shown(Activity chat) {
		// Called only to idle the main looper; its rows are discarded and the texts come from the
		// whole window.
		ChatUsers.rows((ListView) chat.findViewById(R.id.chatList));
		return Ui.texts(chat.getWindow().getDecorView(), new ArrayList<String>());
	}

	private static Message next(ChatUsers.User peer) throws Exception {
		// A one-element array lets the lambda store what it polled; poll does not block, so
		// Ui.until keeps retrying until a message is there, and each call consumes the oldest one.
		Message[] m = new Message[1];
		Ui.until(() -> (m[0] = peer.received.poll()) != null);
		return m[0];
	}

	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.sendContent)).setText(text);
		chat.findViewById(R.id.sendBtn).performClick();
	}

	/** Picks the "+" panel's function (0 picture, 1 place) and answers the screen it starts. */
	private static void pick(Activity chat, int function, Intent result) {
		// Opens the panel; the loop keeps the last GridView child of the input container, and
		// funcs stays null if there is none.
		chat.findViewById(R.id.funcBtn).performClick();
		ViewGroup input = (ViewGroup) chat.findViewById(R.id.chatSmContainer);
		GridView funcs = null;
		for (int i = 0; i < input.getChildCount(); i++) {
			funcs = input.getChildAt(i) instanceof GridView ? (GridView) input.getChildAt(i) : funcs;
		}
		assertEquals(View.VISIBLE, funcs.getVisibility());
		// Both the position and the id passed are the function index.
		funcs.performItemClick(funcs.getAdapter().getView(function, null, funcs), function, function);
		ShadowActivity.IntentForResult started;
		// Skips any start whose request code is -1 and stops at the first one started for a
		// result, which is the picker this function opened.
		do {
			started = shadowOf(chat).getNextStartedActivityForResult();
		} while (started.requestCode == -1);
		// Answers that picker with RESULT_OK and the given intent, as if the user had chosen
		// there.
		shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, result);
	}

	@Test
	public void chatWithTextEmojiPicturesAndAPlace() throws Exception {
		ChatUsers.User peer = new ChatUsers.User().online();
		ChatUsers.User me = ChatUsers.User.app();
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setCoordinate(120.15, 30.28);
		Activity chat = chatFromTab(peer, me).get();
		// Not contacts: the chat the peer started is a temporary one, with the time it has left.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.tempChatTipContainer).getVisibility());

		// The empty send must produce no message: the final isEmpty check, after every expected
		// message is consumed, would catch one.
		send(chat, "");
		// The emoji is a surrogate pair; the body must reach the peer unchanged.
		send(chat, "好的\uD83D\uDE00");
		Message text = next(peer);
		assertEquals("好的\uD83D\uDE00", text.getBody());
		// The sender's nickname travels as the "nickname" subject, the same one
		// ChatUsers.User.chat sets.
		assertEquals(me.name, text.getSubject("nickname"));

		File jpeg = File.createTempFile("chat", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// A real 40x30 JPEG, so the upload carries a decodable picture.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The same file twice under "output" gives two picture messages, which the loop below
		// takes one after another.
		pick(chat, 0, new Intent().putExtra("output", new Parcelable[] { Uri.fromFile(jpeg), Uri.fromFile(jpeg) }));
		for (int i = 0; i < 2; i++) {
			Message picture = next(peer);
			assertEquals("PICTURE", picture.getSubject("mediaType"));
			// the body is the id of the picture the server stored, which its image URL serves
			URL url = new URL(ImageUtil.getImageUrl(picture.getBody(), "_300x300", chat));
			// The stored picture served at the "_300x300" URL must have exactly the byte length of
			// the uploaded file.
			assertEquals(jpeg.length(), ((HttpURLConnection) url.openConnection()).getInputStream().readAllBytes().length);
		}

		// The place picker's answer gives address, poiName, lng and lat; the message body is JSON
		// where lng comes back as "longitude".
		pick(chat, 1, new Intent().putExtra("address", "西湖区龙井路1号").putExtra("poiName", "西湖").putExtra("lng", 120.14)
				.putExtra("lat", 30.25));
		Message place = next(peer);
		assertEquals("LOCATION", place.getSubject("mediaType"));
		JSONObject loc = new JSONObject(place.getBody());
		assertEquals("西湖", loc.getString("poiName"));
		assertEquals(120.14, loc.getDouble("longitude"), 1e-9);

		// The list has scrolled to the newest: the place, with its name and address.
		Ui.until(() -> shown(chat).containsAll(List.of("西湖", "西湖区龙井路1号")));
		// Every message the screen sent has been consumed, so nothing extra went out.
		assertTrue(peer.received.isEmpty());
	}

	@Test
	public void messagesReadBackOnResumeCanBeAnswered() throws Exception {
		ChatUsers.User peer = new ChatUsers.User().online();
		ChatUsers.User me = ChatUsers.User.app();
		ActivityController<ChatActivity> chat = chatFromTab(peer, me);
		// While the chat is paused, the peer's two messages are counted as unread for it in the
		// app's store.
		chat.pause();
		peer.chat(me.id, "还在吗");
		peer.chat(me.id, "回个话");
		// Resuming only after both are stored is what makes this test about reading them back.
		Ui.until(() -> unread(peer) == 2);
		chat.resume();
		send(chat.get(), "在");
		assertEquals("在", next(peer).getBody());
		// Both stored messages and the reply appear together in the list.
		Ui.until(() -> shown(chat.get()).containsAll(List.of("还在吗", "回个话", "在")));
	}

	/**
	 * Unread CHAT messages the app has stored from that peer.
	 */
	private static int unread(ChatUsers.User peer) {
		return MessageManager.getInstance(RuntimeEnvironment.getApplication()).countUnreadMessageByFrom(peer.id,
				MessageFromType.CHAT);
	}

	@Test
	public void myMessagesShowInAGroupConversation() throws Exception {
		// Signs in without starting the service, so xmpp stays null for this test.
		ChatUsers.User.app();
		Application app = RuntimeEnvironment.getApplication();
		// Extras target a TALK_GROUP conversation with id 9001 instead of a user.
		Intent talk = new Intent(app, ChatActivity.class).putExtra("chat.targetId", 9001L)
				.putExtra("chat.targetType", "TALK_GROUP");
		ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, talk).setup();
		// The condition is already true, so only what Ui.until does before its first check runs
		// here.
		Ui.until(() -> true);
		send(first.get(), "大家好");
		// The first screen is destroyed fully, so the second one can show the message only from
		// what was stored.
		first.pause().stop().destroy();
		Activity again = Robolectric.buildActivity(ChatActivity.class, talk).setup().get();
		Ui.until(() -> shown(again).contains("大家好"));
	}
}
