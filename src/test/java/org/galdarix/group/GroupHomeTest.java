package org.galdarix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.SharePreferenceUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import org.galdarix.activitys.group.CreateGroupActivity;
import org.galdarix.activitys.group.GroupMemberActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import backend.Backend;

/** GR1, GR2: a group's home page and following it. */
@RunWith(RobolectricTestRunner.class)
public class GroupHomeTest {

	/** Calls the backend as the user of the token; "1$" in the path becomes id. Returns the body, or the Location header for a create. */
	static String api(String token, String resource, String method, String form, Object id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int res = app.getResources().getIdentifier(resource, "string", app.getPackageName());
		String url = Backend.host() + app.getString(res).replace("1$", String.valueOf(id));
		if (method.equals("GET")) {
			url += "?" + form;
		} else if (!method.equals("POST")) {
			url += "?_method=" + method.toLowerCase();
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		if (!method.equals("GET")) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		if (c.getResponseCode() != 200) {
			throw new AssertionError(resource + ": " + c.getResponseCode());
		}
		if (c.getHeaderField("Location") != null) {
			return c.getHeaderField("Location");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	/** A new group made by the user of the token (its master); returns its id. */
	static long newGroup(String token, String name, String type) throws Exception {
		return newGroup(token, name, type, "39.92", "116.41");
	}

	static long newGroup(String token, String name, String type, String lat, String lng) throws Exception {
		return Long.parseLong(api(token, "createCommunity", "POST", "com.name=" + name + "&com.type=" + type
				+ "&com.description=" + name + " description text&com.address=Beijing&com.lat=" + lat + "&com.lng=" + lng, null));
	}

	static String token() {
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
	}

	static List<String> texts(Activity a) {
		return Ui.texts(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	static Activity open(Class<? extends Activity> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** Taps the item of the shown popup menu (MenuWindow) with the label. */
	static void clickMenu(String label) {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = pw.getContentView().findViewById(R.id.popup_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (((TextView) item.findViewById(R.id.pw_item)).getText().toString().equals(label)) {
				list.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	@Test
	public void homeShowsTheGroupAndFollowsIt() throws Exception {
		String master = Session.register(Session.newMobile(), "secret1");
		long id = newGroup(master, "Riverside Reading " + System.nanoTime() % 100000, "NORMAL");
		Session.signIn();
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		TextView follow = home.findViewById(R.id.groupFollowBtn);
		Ui.until(() -> follow.isShown());
		List<String> texts = texts(home);
		System.out.println("GR1 shows " + texts);
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Riverside Reading")));
		assertEquals("1", ((TextView) home.findViewById(R.id.groupMemberCount)).getText().toString());

		follow.performClick();
		Ui.until(() -> follow.getText().toString().equals(home.getString(R.string.cancel_follow)));
		assertTrue(api(master, "getCommunityDetailUrl", "GET", "communityId=" + id, null).contains("\"followedUserNumber\":1"));
		Intent result = shadowOf(home).getResultIntent();
		assertEquals(id, result.getLongExtra("groupId", 0));
		assertTrue(result.getBooleanExtra("isFollow", false));
	}

	@Test
	public void createAGroupAfterATooShortName() throws Exception {
		Session.signIn();
		Activity create = open(CreateGroupActivity.class, new Intent());
		EditText address = create.findViewById(R.id.createGroupAddress);
		Ui.until(() -> address.getText().length() > 0);
		((EditText) create.findViewById(R.id.createGroupName)).setText("ab");
		((EditText) create.findViewById(R.id.createGroupDescription)).setText("Weekend walks along the old city wall, all welcome");
		create.findViewById(R.id.createGroupSubmitBtn).performClick();
		assertEquals(create.getString(R.string.group_name_error), ShadowToast.getTextOfLatestToast());
		String name = "Wall Walkers " + System.nanoTime() % 100000;
		((EditText) create.findViewById(R.id.createGroupName)).setText(name);
		create.findViewById(R.id.createGroupSubmitBtn).performClick();
		Ui.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "创建成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent home = shadowOf(create).getNextStartedActivity();
		long id = home.getLongExtra("groupId", 0);
		JSONObject group = new JSONObject(api(token(), "getCommunityDetailUrl", "GET", "communityId=" + id, null));
		assertEquals(name, group.getString("name"));
		assertEquals("MASTER", group.getString("auth"));
		assertTrue(create.isFinishing());
	}

	@Test
	public void membersAndTheMasterMakesOneAdmin() throws Exception {
		String b = Session.register(Session.newMobile(), "secret1"), c = Session.register(Session.newMobile(), "secret1");
		Session.signIn();
		long id = newGroup(token(), "Kite Flyers " + System.nanoTime() % 100000, "NORMAL");
		long bId = GroupListTest.idOf(b);
		api(token(), "inviteGroupMemberUrl", "POST", "communityId=" + id + "&ids=" + bId + "&ids=" + GroupListTest.idOf(c), null);
		String bName = new JSONObject(api(b, "getUserInfoUrl", "GET", "", null)).getString("userName");
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		TextView count = home.findViewById(R.id.groupMemberCount);
		Ui.until(() -> count.getText().toString().equals("3"));
		home.findViewById(R.id.groupMemberContainer).performClick();
		Activity members = open(GroupMemberActivity.class, shadowOf(home).getNextStartedActivity());
		ExpandableListView list = members.findViewById(R.id.group_member_list);
		Ui.until(() -> texts(members).size() > 0 && GroupListTest.viewWithText(list, bName) != null);
		View row = GroupListTest.viewWithText(list, bName);
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		((CheckBox) row.findViewById(R.id.memberCb)).performClick();
		members.findViewById(R.id.group_member_set_admin_btn).performClick();
		Ui.until(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray all = new JSONArray(api(token(), "findGroupMembersUrl", "GET", "communityId=" + id, null));
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			assertEquals(m.getLong("userId") == bId ? "ADMIN" : m.getBoolean("me") ? "MASTER" : "NORMAL", m.getString("auth"));
		}
	}
}
