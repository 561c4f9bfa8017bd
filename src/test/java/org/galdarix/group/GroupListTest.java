/*
 * Robolectric tests of the group lists: the groups tab, nearby groups, group search, the groups a
 * group follows and its fans, and the groups a user joined or follows. As in GroupHomeTest,
 * fixtures are built straight on the backend with that class's api and newGroup under the token of
 * the user concerned. Then the screen is opened, polled with Ui.until until the expected rows
 * appear, and the outcome is checked again through the server. The helpers here post multipart
 * news, find a user's id, sync local relations and find views and list rows by text; GroupHomeTest
 * uses idOf, postNews, shows and viewWithText.
 */
package org.galdarix.group;

import static org.galdarix.group.GroupHomeTest.api;
import static org.galdarix.group.GroupHomeTest.newGroup;
import static org.galdarix.group.GroupHomeTest.open;
import static org.galdarix.group.GroupHomeTest.texts;
import static org.galdarix.group.GroupHomeTest.token;
import static org.galdarix.group.GroupHomeTest.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.TabGroupActivity;
import org.galdarix.activitys.ViewGroupTrendActivity;
import org.galdarix.activitys.group.AroundGroupTabActivity;
import org.galdarix.activitys.group.CreateGroupActivity;
import org.galdarix.activitys.group.FollowGroupSettingActivity;
import org.galdarix.activitys.group.FollowGroupTabActivity;
import org.galdarix.activitys.group.GroupAlbumActivity;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.activitys.group.GroupMemberActivity;
import org.galdarix.activitys.group.ListUserFollowGroupActivity;
import org.galdarix.activitys.group.SearchGroupActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.service.UserService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import backend.Backend;

/** The groups tab and the group lists. */
@RunWith(RobolectricTestRunner.class)
public class GroupListTest {

	static String unique(String name) {
		// Appends nanoTime modulo 1000000, which keeps names apart on the shared backend between
		// tests and runs.
		return name + " " + System.nanoTime() % 1000000;
	}

	static long idOf(String token) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Calls the login endpoint with only the token cookie and reads user.id from the JSON
		// reply. A 4xx or 5xx reply makes getInputStream throw.
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + app.getString(R.string.web_login_url)).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.getInputStream().transferTo(out);
		return new JSONObject(out.toString("UTF-8")).getJSONObject("user").getLong("id");
	}

	/** A news post in a group, multipart as the app sends it, with one image when withImage. */
	static void postNews(String token, long groupId, String content, boolean withImage) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + app.getString(R.string.publishNewsUrl)).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The boundary is a fixed word. Each part opens with --BOUNDARY, the body closes with
		// --BOUNDARY--, and lines end in CRLF as multipart requires.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
		StringBuilder b = new StringBuilder();
		b.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"content\"\r\n\r\n").append(content).append("\r\n");
		b.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"communityId\"\r\n\r\n").append(groupId).append("\r\n");
		if (withImage) {
			// The image part is an upload field whose bytes are just the four ASCII letters JPEG,
			// under an image/jpeg type.
			b.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\nJPEG\r\n");
		}
		b.append("--BOUNDARY--\r\n");
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// The short pause puts consecutive posts apart in time, so the newest-first order that
		// GroupHomeTest asserts is well defined.
		Thread.sleep(5);
	}

	/** Syncs the local joined/followed groups as the app does when the server says they changed. */
	static void syncGroups() {
		// The callback only sets done. Ui.until polls until that happens, so the local relations
		// are in place before any screen reads them.
		boolean[] done = new boolean[1];
		Application app = RuntimeEnvironment.getApplication();
		UserService.getInstance(app).loadMyRelation(app, "group", (r, o) -> done[0] = true);
		Ui.until(() -> done[0]);
	}

	static boolean shows(Activity a, String text) {
		// A substring match against any text gathered from the screen.
		return texts(a).stream().anyMatch(t -> t.contains(text));
	}

	static View viewWithText(View root, String text) {
		// Only a shown TextView whose text contains the string matches, so hidden views are
		// skipped. The walk is depth-first and returns the first hit, or null.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The row (a child of the list) that shows the text. */
	static View rowOf(ListView list, String text) {
		// Only the list's current child views are checked, which are the rows laid out now. A row
		// that is removed, or is not laid out, gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (viewWithText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void leaveAJoinedGroupAndUnfollowAFollowedOne() throws Exception {
		String master = Session.register(Session.newMobile(), "secret1");
		String joined = unique("Chess Club"), followed = unique("Tea House");
		long joinId = newGroup(master, joined, "NORMAL");
		long followId = newGroup(master, followed, "NORMAL");
		UserInfo me = Session.signIn();
		// The master invites the signed-in user into one group, and that user then follows the
		// other group.
		api(master, "inviteGroupMemberUrl", "POST", "communityId=" + joinId + "&ids=" + me.getId(), null);
		api(token(), "addFollowUrl", "POST", "targetId=" + followId + "&targetType=1", null);
		// The fixtures were made over HTTP, so the app's local group relations are synced before
		// the tab reads them.
		syncGroups();
		Activity tab = open(TabGroupActivity.class, new Intent());
		ListView list = tab.findViewById(R.id.tabGroupListView);
		Ui.until(() -> rowOf(list, joined) != null && rowOf(list, followed) != null);

		rowOf(list, joined).findViewById(R.id.groupGroupListMenuBtn).performClick();
		clickMenu(tab.getString(R.string.out_group));
		Ui.until(() -> rowOf(list, joined) == null);
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		rowOf(list, followed).findViewById(R.id.groupGroupListMenuBtn).performClick();
		clickMenu(tab.getString(R.string.cancel_follow_group));
		Ui.until(() -> rowOf(list, followed) == null);
		JSONObject detail = new JSONObject(api(token(), "getCommunityDetailUrl", "GET", "communityId=" + joinId, null));
		// On the server, the joined group is back to its master alone, and the followed group has
		// no followers.
		assertEquals(1, detail.getInt("memberNumber"));
		detail = new JSONObject(api(token(), "getCommunityDetailUrl", "GET", "communityId=" + followId, null));
		assertEquals(0, detail.getInt("followedUserNumber"));
	}

	@Test
	public void groupsNearMeByTypeAndFollowOne() throws Exception {
		String master = Session.register(Session.newMobile(), "secret1");
		String ngo = unique("Green Hands"), normal = unique("Book Swap");
		// at a spot of this test's own, where the device has just been located, so they lead the nearby pages
		double lat = 20 + System.nanoTime() % 1000000 / 1e5, lng = 100;
		GroupHomeTest.newGroup(master, ngo, "NGO", "" + lat, "" + lng);
		GroupHomeTest.newGroup(master, normal, "NORMAL", "" + lat, "" + lng);
		Session.signIn();
		// setCoordinate takes longitude first, then latitude.
		SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setCoordinate(lng, lat);
		Activity around = open(AroundGroupTabActivity.class, new Intent());
		// one page shows all types, the other NGOs only
		ViewGroup pager = around.findViewById(R.id.viewpager);
		// Each pager child is one page. The poll passes once one page holds both groups and
		// another page holds the NGO but not the normal group.
		Ui.until(() -> {
			List<String> pages = new ArrayList<String>();
			for (int i = 0; i < pager.getChildCount(); i++) {
				pages.add(Ui.texts(pager.getChildAt(i), new ArrayList<String>()).toString());
			}
			return pages.stream().anyMatch(p -> p.contains(ngo) && p.contains(normal))
					&& pages.stream().anyMatch(p -> p.contains(ngo) && !p.contains(normal));
		});
		View row = viewWithText(pager, normal);
		// Climbs from the name's text view to the first ancestor that holds the follow button,
		// which is its row.
		while (row.findViewById(R.id.aroundGroupAddGroupBtn) == null) {
			row = (View) row.getParent();
		}
		TextView btn = row.findViewById(R.id.aroundGroupAddGroupBtn);
		// With the server out of reach the follow fails, and the group can still be followed.
		Ui.whileServerDown(() -> {
			btn.performClick();
			Ui.until(() -> around.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		// After the failed attempt, the button still reads add_group.
		assertEquals(around.getString(R.string.add_group), btn.getText().toString());
		btn.performClick();
		Ui.until(() -> btn.getText().toString().equals(around.getString(R.string.has_followed)));
		// Checked through a search for the name, with spaces sent as +. The result must carry
		// relateType 1 for the signed-in user.
		assertTrue(api(token(), "web_searchCommunity", "GET", "keyword=" + normal.replace(" ", "+"), null)
				.contains("\"relateType\":1"));
	}

	@Test
	public void searchNgosAndFollowOneForMyGroup() throws Exception {
		String other = Session.register(Session.newMobile(), "secret1");
		String word = unique("Earth");
		long ngo1 = newGroup(other, word + " Care", "NGO");
		newGroup(other, word + " Watch", "NGO");
		newGroup(other, word + " Fans", "NORMAL");
		Session.signIn();
		long mine = newGroup(token(), unique("Street Runners"), "NORMAL");
		// Opened as manager of the user's own group, the screen offers the add button.
		Activity setting = open(FollowGroupSettingActivity.class,
				new Intent().putExtra("communityId", mine).putExtra("isManager", true));
		View add = setting.findViewById(R.id.followGroupAddBtn);
		Ui.until(add::isShown);
		add.performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		Activity search = open(SearchGroupActivity.class, next);
		EditText key = search.findViewById(R.id.searchGroupCondition);
		// A query that matches nothing must first bring up the no-result tip.
		key.setText("no such group at all");
		search.findViewById(R.id.searchGroupSubmit).performClick();
		Ui.until(() -> search.findViewById(R.id.noResultTip).isShown());
		key.setText(word);
		search.findViewById(R.id.searchGroupSubmit).performClick();
		ListView list = search.findViewById(R.id.searchGroupResultList);
		Ui.until(() -> rowOf(list, word + " Care") != null && rowOf(list, word + " Watch") != null);
		// The NORMAL group that shares the word is not among the rows shown.
		assertTrue(rowOf(list, word + " Fans") == null);
		TextView follow = rowOf(list, word + " Care").findViewById(R.id.aroundGroupAddGroupBtn);
		follow.performClick();
		Ui.until(() -> follow.getText().toString().equals(search.getString(R.string.has_followed)));
		// With isFans=false the server lists the groups that mine follows, and it must list
		// exactly the NGO just followed.
		JSONArray followed = new JSONArray(api(token(), "web_findCommunityFollow", "GET", "communityId=" + mine + "&isFans=false&page=1", null));
		assertEquals(1, followed.length());
		assertEquals(ngo1, followed.getJSONObject(0).getLong("id"));
	}

	@Test
	public void myGroupsFollowedNgosAndTheManagerDropsOne() throws Exception {
		String other = Session.register(Session.newMobile(), "secret1");
		String a = unique("Blue Sky"), b = unique("Clean River");
		long ngoA = newGroup(other, a, "NGO"), ngoB = newGroup(other, b, "NGO");
		Session.signIn();
		long mine = newGroup(token(), unique("Night Cyclists"), "NORMAL");
		// Both follows for the user's own group are set up over HTTP.
		api(token(), "web_addCommunityFollow", "POST", "communityId=" + mine + "&targetId=" + ngoA, null);
		api(token(), "web_addCommunityFollow", "POST", "communityId=" + mine + "&targetId=" + ngoB, null);
		Activity setting = open(FollowGroupSettingActivity.class,
				new Intent().putExtra("communityId", mine).putExtra("isManager", true));
		ListView list = setting.findViewById(R.id.followGroupList);
		Ui.until(() -> rowOf(list, a) != null && rowOf(list, b) != null);
		// In the manager's list, the row's button drops the follow, and the row goes away.
		rowOf(list, a).findViewById(R.id.aroundGroupAddGroupBtn).performClick();
		Ui.until(() -> rowOf(list, a) == null);
		JSONArray followed = new JSONArray(api(token(), "web_findCommunityFollow", "GET", "communityId=" + mine + "&isFans=false&page=1", null));
		assertEquals(1, followed.length());
		assertEquals(ngoB, followed.getJSONObject(0).getLong("id"));
		// (a) the NGO's page lists the groups following it
		Activity fans = open(FollowGroupTabActivity.class, new Intent().putExtra("communityId", ngoB).putExtra("type", "NGO")
				.putExtra("isFans", true).putExtra("active", "group"));
		Ui.until(() -> shows(fans, "Night Cyclists"));
	}

	@Test
	public void aGroupsFansAndAddingOneAsContact() throws Exception {
		String master = Session.register(Session.newMobile(), "secret1");
		long id = newGroup(master, unique("Photo Walk"), "NORMAL");
		// Each fan registers after the group exists and follows it under its own token.
		String fan1 = Session.register(Session.newMobile(), "secret1"), fan2 = Session.register(Session.newMobile(), "secret1");
		api(fan1, "addFollowUrl", "POST", "targetId=" + id + "&targetType=1", null);
		api(fan2, "addFollowUrl", "POST", "targetId=" + id + "&targetType=1", null);
		String name1 = new JSONObject(api(fan1, "getUserInfoUrl", "GET", "", null)).getString("userName");
		String name2 = new JSONObject(api(fan2, "getUserInfoUrl", "GET", "", null)).getString("userName");
		Session.signIn();
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		TextView count = home.findViewById(R.id.followPersonCount);
		// The home screen's follower count must reach 2.
		Ui.until(() -> count.getText().toString().equals("2"));
		home.findViewById(R.id.followPersonContainer).performClick();
		Activity fans = open(FollowGroupTabActivity.class, shadowOf(home).getNextStartedActivity());
		ListView list = fans.findViewById(R.id.groupFollowUserList);
		Ui.until(() -> rowOf(list, name1) != null && rowOf(list, name2) != null);
		rowOf(list, name2).findViewById(R.id.groupFollowUserAddContactBtn).performClick();
		// The add-contact button starts a screen that carries the fan's UserInfo as a serializable
		// extra.
		Intent add = shadowOf(fans).getNextStartedActivity();
		assertEquals(name2, ((UserInfo) add.getSerializableExtra("userInfo")).getUserName());
	}

	@Test
	public void theGroupsAUserJoinedAndFollows() throws Exception {
		String user = Session.register(Session.newMobile(), "secret1");
		String j1 = unique("Go Club"), j2 = unique("Choir"), f1 = unique("Zoo Friends");
		newGroup(user, j1, "NORMAL");
		newGroup(user, j2, "NORMAL");
		// A separate user creates f1, so for user it counts only as followed and not as joined.
		long followed = newGroup(Session.register(Session.newMobile(), "secret1"), f1, "NGO");
		api(user, "addFollowUrl", "POST", "targetId=" + followed + "&targetType=1", null);
		Session.signIn();
		long userId = idOf(user);
		Activity joined = open(ListUserFollowGroupActivity.class,
				new Intent().putExtra("userId", userId).putExtra("relatedType", "join"));
		Ui.until(() -> shows(joined, j1) && shows(joined, j2));
		assertFalse(shows(joined, f1));
		Activity follows = open(ListUserFollowGroupActivity.class,
				new Intent().putExtra("userId", userId).putExtra("relatedType", "follow"));
		Ui.until(() -> shows(follows, f1));
		assertFalse(shows(follows, j1));
		// Eleven groups fill one page and start a second, which a refresh and a scroll to the end still reach.
		for (int i = 0; i < 9; i++) {
			newGroup(user, unique("Club"), "NORMAL");
		}
		Activity all = open(ListUserFollowGroupActivity.class,
				new Intent().putExtra("userId", userId).putExtra("relatedType", "join"));
		ListView list = all.findViewById(R.id.listView);
		// j1, j2 and the nine Clubs make the 11 items.
		Ui.until(() -> list.getCount() == 11);
		// A pull-to-refresh follows, and untilTasksDone waits for its background work to end
		// before scrolling.
		Ui.pull(list);
		Ui.untilTasksDone();
		// Position 10 is the last of the 11 items; selecting it scrolls to the end, and the count
		// must then reach 12.
		list.setSelection(10);
		Ui.until(() -> list.getCount() == 12);
		// Opened without saying whose groups, the list closes.
		assertTrue(open(ListUserFollowGroupActivity.class, new Intent().putExtra("userId", userId)).isFinishing());
	}
}
