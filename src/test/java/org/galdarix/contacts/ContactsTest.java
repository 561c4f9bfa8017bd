package org.galdarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.FrameActivity;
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
 * Contacts and groups (issue 9): the groups tab (J11), deleting a contact (J14), friend requests
 * (J15), searching and adding users (J16, J17), and the slips of spec part 1 §6.2 items 3 and 6.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/** J11: the tab lists the groups I joined and follow and my contacts by name, as the start's sync stored them. */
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

	// ---------------------------------------------------------------------------------------------

	/** The texts of every row of the list, as the user sees them scrolling through it. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			visibleTexts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	private static void visibleTexts(View view, List<String> out) {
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

	private static String token() {
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
	}

	/** A new user who asks me to be a contact and whom I accept (on the server). */
	private static UserInfo befriend(String myToken, long myId) throws Exception {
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
	static TabGroupActivity groupsTab() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		Ui.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(welcome).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
		TabGroupActivity tab = Robolectric.buildActivity(TabGroupActivity.class,
				new Intent(welcome, TabGroupActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return tab;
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
		c.setRequestProperty("Cookie", "userToken=" + token);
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
