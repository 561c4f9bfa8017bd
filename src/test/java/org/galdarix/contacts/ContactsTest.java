package org.galdarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.AddContacterActivity;
import org.galdarix.activitys.FrameActivity;
import org.galdarix.activitys.NewFriendsActivity;
import org.galdarix.activitys.QueryAndAddContacterActivity;
import org.galdarix.activitys.TabGroupActivity;
import org.galdarix.activitys.WelcomeActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.SharePreferenceUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Contacts and groups: the groups tab, deleting a contact, friend requests, and searching and
 * adding users.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** The tab lists the groups I joined and follow and my contacts by name, as the start's sync stored them. */
	@Test
	public void groupsTabShowsJoinedFollowedGroupsAndContacts() throws Exception {
		UserInfo me = Session.signIn();
		String myToken = token();
		String joined = "Joined" + Session.newMobile();
		call(myToken, "POST", "createCommunity", "com.name=" + joined);
		String other = Session.register(Session.newMobile(), "secret1");
		String followed = "Followed" + Session.newMobile();
		long followedId = Long.parseLong(callForHeader(other, "createCommunity", "com.name=" + followed, "Location"));
		call(myToken, "POST", "addFollowUrl", "targetId=" + followedId + "&targetType=1");
		UserInfo b = befriend(myToken, me.getId());
		UserInfo c = befriend(myToken, me.getId());

		TabGroupActivity tab = groupsTab();
		List<String> texts = rows((ListView) tab.findViewById(R.id.tabGroupListView));
		int joinedAt = texts.indexOf(joined), followedAt = texts.indexOf(followed);
		int bAt = texts.indexOf(b.getUserName()), cAt = texts.indexOf(c.getUserName());
		assertTrue(texts.toString(), texts.indexOf("Joined groups") < joinedAt && joinedAt < texts.indexOf("Followed groups"));
		assertTrue(texts.toString(), texts.indexOf("Followed groups") < followedAt && followedAt < texts.indexOf("Contacts"));
		assertTrue(texts.toString(), texts.indexOf("Contacts") < bAt && bAt < cAt);
		assertEquals("(2)", texts.get(texts.indexOf("Contacts") + 1));
	}


	/**
	 * Removing a contact through the row menu and the dialog ends the
	 * contact on the server and drops the row, while a joined group with the same id as the user stays.
	 */
	@Test
	public void deletingAContactKeepsTheGroupWithTheSameId() throws Exception {
		UserInfo me = Session.signIn();
		String myToken = token();
		String[] sameId = new String[1];
		UserInfo b = sameIdContact(myToken, me.getId(), sameId);
		String group = sameId[0];
		UserInfo kept = befriend(myToken, me.getId());

		TabGroupActivity tab = groupsTab();
		ListView list = (ListView) tab.findViewById(R.id.tabGroupListView);
		shownRow(list, b.getUserName()).findViewById(R.id.menuBtn).performClick();
		clickMenuItem("Remove contact");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Ui.until(() -> !rows(list).contains(b.getUserName()));

		TabGroupActivity again = Robolectric.buildActivity(TabGroupActivity.class, tab.getIntent()).setup().get();
		List<String> texts = rows((ListView) again.findViewById(R.id.tabGroupListView));
		assertTrue(texts.toString(), texts.contains(group) && texts.contains(kept.getUserName()));
		assertFalse(texts.toString(), texts.contains(b.getUserName()));
		assertFalse(new JSONObject(call(myToken, "GET", "getUserDetailUrl", "userId=" + b.getId())).getBoolean("contacter"));
		assertEquals(tab.getString(R.string.tip_remove_contact_success), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Two requests with their reasons; accepting one makes us contacts on the
	 * server, and the row reads "added" also when the screen is opened again from the stored requests.
	 */
	@Test
	public void acceptingAFriendRequestStaysAccepted() throws Exception {
		UserInfo me = Session.signIn();
		String b = Session.register(Session.newMobile(), "secret1");
		String c = Session.register(Session.newMobile(), "secret1");
		call(b, "POST", "contactsUrl", "targetId=" + me.getId() + "&reason=" + enc("I am B"));
		call(c, "POST", "contactsUrl", "targetId=" + me.getId() + "&reason=" + enc("I am C"));
		UserInfo bUser = userOf(b);

		TabGroupActivity tab = groupsTab();
		ListView tabList = (ListView) tab.findViewById(R.id.tabGroupListView);
		tabList.getAdapter().getView(0, null, tabList).performClick();
		Intent open = shadowOf(tab).getNextStartedActivity();
		NewFriendsActivity screen = Robolectric.buildActivity(NewFriendsActivity.class, open).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		Ui.until(() -> rows(list).contains("I am B") && rows(list).contains("I am C"));
		shownRow(list, bUser.getUserName()).findViewById(R.id.newFriendsItemAcceptBtn).performClick();
		Ui.until(() -> rows(list).contains("已加联系人"));

		assertTrue(new JSONObject(call(b, "GET", "getUserDetailUrl", "userId=" + me.getId())).getBoolean("contacter"));
		NewFriendsActivity again = Robolectric.buildActivity(NewFriendsActivity.class, open).create().get();
		List<String> texts = rows((ListView) again.findViewById(R.id.listView));
		assertEquals(texts.toString(), "已加联系人", texts.get(texts.indexOf(bUser.getUserName()) + 2));
		assertTrue(texts.toString(), texts.contains("Accept"));
	}

	/**
	 * The search lists the matching users; one asks me first (accepted at once from the
	 * row), the other gets a request with a reason from the add screen, and the row then waits.
	 */
	@Test
	public void searchingUsersAcceptsOneAndAsksTheOther() throws Exception {
		UserInfo me = Session.signIn();
		String asking = Session.register(Session.newMobile(), "secret1");
		call(asking, "POST", "contactsUrl", "targetId=" + me.getId());
		UserInfo askingUser = userOf(asking);
		String other = Session.register(Session.newMobile(), "secret1");
		UserInfo otherUser = userOf(other);

		QueryAndAddContacterActivity search = Robolectric.buildActivity(QueryAndAddContacterActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.queryUserResultList);
		query(search, askingUser.getUserName());
		assertEquals(Arrays.asList(askingUser.getUserName(), "Accept"), rows(list));
		shownRow(list, askingUser.getUserName()).findViewById(R.id.newFriendsItemAcceptBtn).performClick();
		Ui.until(() -> rows(list).contains("Contact"));

		query(search, otherUser.getUserName());
		assertEquals(Arrays.asList(otherUser.getUserName(), "Add contact"), rows(list));
		shownRow(list, otherUser.getUserName()).findViewById(R.id.newFriendsItemAcceptBtn).performClick();
		Intent add = shadowOf(search).getNextStartedActivityForResult().intent;
		AddContacterActivity adding = Robolectric.buildActivity(AddContacterActivity.class, add).setup().get();
		((TextView) adding.findViewById(R.id.reason)).setText("Neighbours");
		adding.findViewById(R.id.sendBtn).performClick();
		Ui.until(adding::isFinishing);
		shadowOf(search).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());

		assertEquals(Arrays.asList(otherUser.getUserName(), "Awaiting approval"), rows(list));
		assertTrue(new JSONObject(call(asking, "GET", "getUserDetailUrl", "userId=" + me.getId())).getBoolean("contacter"));
		String requests = call(other, "GET", "getNewFriendUrl", "timeAfter=0");
		assertTrue(requests, requests.contains("\"reason\":\"Neighbours\"") && requests.contains("\"status\":1"));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * A new contact whose id is also the id of a group I join (its name in group[0]): groups, or
	 * contacts when the group ids are ahead, are added until the ids meet.
	 */
	private static UserInfo sameIdContact(String myToken, long myId, String[] group) throws Exception {
		UserInfo contact = befriend(myToken, myId);
		long groupId = 0;
		while (groupId != contact.getId()) {
			if (groupId > contact.getId()) {
				contact = befriend(myToken, myId);
			} else {
				group[0] = "Same" + Session.newMobile();
				groupId = Long.parseLong(callForHeader(myToken, "createCommunity", "com.name=" + group[0], "Location"));
			}
		}
		return contact;
	}

	private static void query(QueryAndAddContacterActivity search, String key) {
		((TextView) search.findViewById(R.id.queryUserCondition)).setText(key);
		search.findViewById(R.id.queryUserSubmit).performClick();
		ListView list = (ListView) search.findViewById(R.id.queryUserResultList);
		Ui.until(() -> rows(list).contains(key));
	}

	/** The row of the list that shows the text, scrolled into view. */
	static View shownRow(ListView list, String text) {
		int position = 0;
		while (!rowTexts(list, position).contains(text)) {
			if (++position == list.getAdapter().getCount()) {
				throw new AssertionError(text + " not in " + rows(list));
			}
		}
		View[] found = new View[1];
		int at = position;
		Ui.until(() -> {
			// scrolled on each round: a relayout of the list (its data set again) may bring it back to the top
			list.setSelection(at);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (int i = 0; i < list.getChildCount(); i++) {
				if (Ui.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the item of the menu window shown last. */
	@SuppressWarnings("unchecked")
	static void clickMenuItem(String title) {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(R.id.popup_list);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(((java.util.Map<String, Object>) items.getAdapter().getItem(i)).get("title"))) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	static String enc(String text) throws Exception {
		return java.net.URLEncoder.encode(text, "UTF-8");
	}

	/** The texts of every row of the list, as the user sees them scrolling through it. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(rowTexts(list, i));
		}
		return texts;
	}

	private static List<String> rowTexts(ListView list, int position) {
		List<String> texts = new ArrayList<String>();
		visibleTexts(list.getAdapter().getView(position, null, list), texts);
		return texts;
	}

	static void visibleTexts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static String token() {
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
	}

	/** A new user who asks me to be a contact and whom I accept (on the server). */
	static UserInfo befriend(String myToken, long myId) throws Exception {
		String t = Session.register(Session.newMobile(), "secret1");
		call(t, "POST", "contactsUrl", "targetId=" + myId);
		UserInfo u = userOf(t);
		call(myToken, "POST", "contactsUrl", "targetId=" + u.getId());
		return u;
	}

	static UserInfo userOf(String token) throws Exception {
		JSONObject user = new JSONObject(call(token, "GET", "web_login_url", "")).getJSONObject("user");
		UserInfo u = new UserInfo();
		u.setId(user.getLong("id"));
		u.setUserName(user.getString("userName"));
		return u;
	}

	/**
	 * Starts the app from its launcher with my stored token (auto-login and the relation sync run)
	 * until it opens the main screen, then opens the groups tab with the intent the main screen's
	 * tab host builds for it.
	 */
	static TabGroupActivity groupsTab() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		Ui.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(welcome).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
		savesDone();
		TabGroupActivity tab = Robolectric.buildActivity(TabGroupActivity.class,
				new Intent(welcome, TabGroupActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return tab;
	}

	/** Waits for the local saves the app queued on AsyncTask's serial executor (the sync stores its lists so). */
	static void savesDone() throws Exception {
		CountDownLatch saved = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
		assertTrue(saved.await(20, TimeUnit.SECONDS));
	}

	static String call(String token, String method, String resource, String form) throws Exception {
		return request(token, method, resource, form, null);
	}

	static String callForHeader(String token, String resource, String form, String header) throws Exception {
		return request(token, "POST", resource, form, header);
	}

	private static String request(String token, String method, String resource, String form, String header)
			throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String path = app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
		boolean get = method.equals("GET");
		String url = Backend.host() + path + (get ? "?" + form : method.equals("POST") ? "" : "?_method=" + method);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (token != null) {
			c.setRequestProperty("Cookie", "userToken=" + token);
		}
		if (!get) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (c.getResponseCode() != 200) {
			throw new AssertionError(resource + ": " + c.getResponseCode() + " " + read(c.getErrorStream()));
		}
		return header != null ? c.getHeaderField(header) : read(c.getInputStream());
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
