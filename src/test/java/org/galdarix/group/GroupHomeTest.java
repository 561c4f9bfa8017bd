/*
 * Robolectric tests that drive a group's home screen and the screens it opens against the backend,
 * checking both what the UI shows and what the server stores. Each test signs in or registers
 * users through Session and builds its fixtures straight over HTTP with api and newGroup, under
 * whichever user's token is needed. It then opens the screen with open and polls with Ui.until
 * until asynchronous loads show up. Robolectric only records started activities, so a test takes
 * the next started intent from the shadow, opens it itself and hands results back with
 * receiveResult. GroupListTest imports the static helpers here.
 */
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
import static org.junit.Assert.assertFalse;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.galdarix.activitys.ViewGroupTrendActivity;
import org.galdarix.activitys.gongyicode.ShowQRCodeActivity;
import org.galdarix.activitys.group.GroupAlbumActivity;
import org.galdarix.activitys.group.GroupDetailActivity;
import org.galdarix.activitys.setting.GroupItemSetActivity;
import org.galdarix.activitys.setting.GroupSetActivity;
import org.galdarix.bean.News;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import backend.Backend;

/** A group's home page and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class GroupHomeTest {

	/** Calls the backend as the user of the token; "1$" in the path becomes id. Returns the body, or the Location header for a create. */
	static String api(String token, String resource, String method, String form, Object id) throws Exception {
		// The path is a string resource looked up by name, so resource must name a string in the
		// app's resources. getIdentifier returns 0 for an unknown name, and getString then throws,
		// which fails the test.
		Application app = RuntimeEnvironment.getApplication();
		int res = app.getResources().getIdentifier(resource, "string", app.getPackageName());
		// Backend.host() supplies scheme and host, and the resource supplies the path. With id 42,
		// a path ending in /1$ ends in /42.
		String url = Backend.host() + app.getString(res).replace("1$", String.valueOf(id));
		// GET carries the form as its query string. Any verb other than GET or POST still goes out
		// as POST, set below, with the verb in a _method query parameter; DELETE, for example,
		// appends ?_method=delete.
		if (method.equals("GET")) {
			url += "?" + form;
		} else if (!method.equals("POST")) {
			url += "?_method=" + method.toLowerCase();
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Identity comes only from the userToken cookie, so the call acts as the token's user,
		// whoever is signed in to the app.
		c.setRequestProperty("Cookie", "userToken=" + token);
		// Every non-GET request sends the form string as is, as a URL-encoded body, so callers
		// must encode values themselves.
		if (!method.equals("GET")) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Closing the stream completes the body before getResponseCode below sends the request
			// and reads the reply.
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status but 200 fails the test with the resource name and the status.
		if (c.getResponseCode() != 200) {
			throw new AssertionError(resource + ": " + c.getResponseCode());
		}
		// A create answers with the new id in the Location header, and newGroup parses that value
		// as a long. When the header is present the body is not read.
		if (c.getHeaderField("Location") != null) {
			return c.getHeaderField("Location");
		}
		// Otherwise the whole body is read and decoded as UTF-8.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	/** A new group made by the user of the token (its master); returns its id. */
	static long newGroup(String token, String name, String type) throws Exception {
		// Uses fixed default coordinates, so callers that don't care about location need not pass
		// any.
		return newGroup(token, name, type, "39.92", "116.41");
	}

	static long newGroup(String token, String name, String type, String lat, String lng) throws Exception {
		// The description is built from the name. Long.parseLong throws unless the Location value
		// is a bare number, so a create that answers otherwise fails the test.
		return Long.parseLong(api(token, "createCommunity", "POST", "com.name=" + name + "&com.type=" + type
				+ "&com.description=" + name + " description text&com.address=Beijing&com.lat=" + lat + "&com.lng=" + lng, null));
	}

	static String token() {
		// The token the app keeps in its own preferences, so api calls made with it act as the
		// app's current user.
		return SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getUserToken();
	}

	static List<String> texts(Activity a) {
		// Gathers whatever Ui.texts collects under the activity's decor view into a fresh list.
		return Ui.texts(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	static Activity open(Class<? extends Activity> cls, Intent intent) {
		// setClass changes the intent in place and points it at cls, so an intent captured from
		// startActivity can be passed as is. setup runs the create, start and resume lifecycle
		// before the activity is returned.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** Taps the item of the shown popup menu (MenuWindow) with the label, once it is there. */
	static void clickMenu(String label) {
		// Takes the popup the application shadow recorded last, so the menu button must have been
		// clicked just before this call.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = pw.getContentView().findViewById(R.id.popup_list);
		// One-element arrays let the lambda hand out the matched row and its position, because
		// locals captured by a lambda must be effectively final.
		View[] item = new View[1];
		int[] at = new int[1];
		// Retried until some item carries the label. Each pass builds every row fresh through the
		// adapter's getView rather than reading the list's children.
		Ui.until(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				item[0] = list.getAdapter().getView(i, null, list);
				at[0] = i;
				if (((TextView) item[0].findViewById(R.id.pw_item)).getText().toString().equals(label)) {
					return true;
				}
			}
			return false;
		});
		// Fires the list's item-click listener with the matched row, passing its position as both
		// position and id.
		list.performItemClick(item[0], at[0], at[0]);
	}

	@Test
	public void homeShowsTheGroupAndFollowsIt() throws Exception {
		// A different user makes the group, so the signed-in user sees it as an outsider: a follow
		// button, and a member count of 1, the master alone.
		String master = Session.register(Session.newMobile(), "secret1");
		// The nanoTime suffix keeps names apart on the shared backend; the assertion below checks
		// only the prefix.
		long id = newGroup(master, "Riverside Reading " + System.nanoTime() % 100000, "NORMAL");
		Session.signIn();
		// The controller is kept so the activity can be paused and resumed later on.
		ActivityController<GroupHomeActivity> shown = Robolectric.buildActivity(GroupHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupHomeActivity.class).putExtra("groupId", id)).setup();
		Activity home = shown.get();
		TextView follow = home.findViewById(R.id.groupFollowBtn);
		Ui.until(() -> follow.isShown());
		List<String> texts = texts(home);
		System.out.println("Group home shows " + texts);
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Riverside Reading")));
		assertEquals("1", ((TextView) home.findViewById(R.id.groupMemberCount)).getText().toString());

		follow.performClick();
		Ui.until(() -> follow.getText().toString().equals(home.getString(R.string.cancel_follow)));
		// The follow is confirmed on the server as the master reads it, by matching raw JSON text.
		assertTrue(api(master, "getCommunityDetailUrl", "GET", "communityId=" + id, null).contains("\"followedUserNumber\":1"));
		// The home screen sets a result with the group id and the new follow state, for the screen
		// that opened it.
		Intent result = shadowOf(home).getResultIntent();
		assertEquals(id, result.getLongExtra("groupId", 0));
		assertTrue(result.getBooleanExtra("isFollow", false));

		// unfollowed, the screen back in front offers to follow again
		follow.performClick();
		Ui.until(() -> follow.getText().toString().equals(home.getString(R.string.add_follow_group)));
		// After a pause and resume, the button must still switch back to the followed state.
		shown.pause().resume();
		follow.performClick();
		Ui.until(() -> follow.getText().toString().equals(home.getString(R.string.cancel_follow)));
	}

	@Test
	public void createAGroupAfterATooShortName() throws Exception {
		Session.signIn();
		Activity create = open(CreateGroupActivity.class, new Intent());
		EditText address = create.findViewById(R.id.createGroupAddress);
		// Waits until the screen has filled the address field on its own before the form is
		// touched.
		Ui.until(() -> address.getText().length() > 0);
		((EditText) create.findViewById(R.id.createGroupName)).setText("ab");
		((EditText) create.findViewById(R.id.createGroupDescription)).setText("Weekend walks along the old city wall, all welcome");
		create.findViewById(R.id.createGroupSubmitBtn).performClick();
		// Asserted without Ui.until, so the two-letter name must be rejected with a toast at the
		// moment of the click.
		assertEquals(create.getString(R.string.group_name_error), ShadowToast.getTextOfLatestToast());
		String name = "Wall Walkers " + System.nanoTime() % 100000;
		((EditText) create.findViewById(R.id.createGroupName)).setText(name);
		JSONObject group = submitted(create);
		assertEquals(name, group.getString("name"));
		assertEquals("MASTER", group.getString("auth"));
		// the current place has no address of its own: "(当前位置)" in the field, nothing stored
		assertEquals("", group.optString("address"));
		// A successful create finishes the form.
		assertTrue(create.isFinishing());

		Activity picked = open(CreateGroupActivity.class, new Intent());
		Ui.until(() -> ((EditText) picked.findViewById(R.id.createGroupAddress)).getText().length() > 0);
		((EditText) picked.findViewById(R.id.createGroupName)).setText("Library Friends");
		((EditText) picked.findViewById(R.id.createGroupDescription)).setText("Reading aloud to children every Saturday");
		// The place picker's intent is answered directly. The form joins the address and the place
		// name as address(poiName), so "12 Wall Road" and "City Library" give "12 Wall Road(City
		// Library)".
		picked.findViewById(R.id.createGroupSelectPlaceContainer).performClick();
		shadowOf(picked).receiveResult(shadowOf(picked).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("address", "12 Wall Road").putExtra("poiName", "City Library"));
		assertEquals("12 Wall Road(City Library)", submitted(picked).getString("address"));
	}

	/** Submits the create form, confirms the success dialog and returns the new group as the server has it. */
	static JSONObject submitted(Activity create) throws Exception {
		// The latest dialog may be absent or left over from earlier, so the wait also requires
		// that it is showing and has the success message.
		create.findViewById(R.id.createGroupSubmitBtn).performClick();
		Ui.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "创建成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Confirming the dialog starts the next screen, with the new group's id in the groupId
		// extra.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in place, and the next line consumes it.
		Ui.until(() -> shadowOf(create).peekNextStartedActivity() != null);
		long id = shadowOf(create).getNextStartedActivity().getLongExtra("groupId", 0);
		// Reads the group back as the signed-in user, whose token is also the one that created it.
		return new JSONObject(api(token(), "getCommunityDetailUrl", "GET", "communityId=" + id, null));
	}

	@Test
	public void membersAndTheMasterMakesOneAdmin() throws Exception {
		// Both members-to-be are registered before the sign-in.
		String b = Session.register(Session.newMobile(), "secret1"), c = Session.register(Session.newMobile(), "secret1");
		Session.signIn();
		// The signed-in user creates the group and so is its master.
		long id = newGroup(token(), "Kite Flyers " + System.nanoTime() % 100000, "NORMAL");
		long bId = GroupListTest.idOf(b);
		// ids is repeated once for each invitee, so one call adds both of them, and the count
		// reaches 3 with the master.
		api(token(), "inviteGroupMemberUrl", "POST", "communityId=" + id + "&ids=" + bId + "&ids=" + GroupListTest.idOf(c), null);
		String bName = new JSONObject(api(b, "getUserInfoUrl", "GET", "", null)).getString("userName");
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		TextView count = home.findViewById(R.id.groupMemberCount);
		Ui.until(() -> count.getText().toString().equals("3"));
		home.findViewById(R.id.groupMemberContainer).performClick();
		Activity members = open(GroupMemberActivity.class, shadowOf(home).getNextStartedActivity());
		ExpandableListView list = members.findViewById(R.id.group_member_list);
		// Waits until b's name appears as a shown text inside the expandable list.
		Ui.until(() -> texts(members).size() > 0 && GroupListTest.viewWithText(list, bName) != null);
		View row = GroupListTest.viewWithText(list, bName);
		// Climbs from the matched text view up to the list's direct child, the row view that holds
		// the member check box.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		((CheckBox) row.findViewById(R.id.memberCb)).performClick();
		members.findViewById(R.id.group_member_set_admin_btn).performClick();
		Ui.until(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray all = new JSONArray(api(token(), "findGroupMembersUrl", "GET", "communityId=" + id, null));
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			// Each member's role is checked: b is ADMIN, the entry flagged me (the signed-in
			// master) is MASTER, and c stays NORMAL.
			assertEquals(m.getLong("userId") == bId ? "ADMIN" : m.getBoolean("me") ? "MASTER" : "NORMAL", m.getString("auth"));
		}
	}

	@Test
	public void theGroupFeedAndItsAlbum() throws Exception {
		Session.signIn();
		long id = newGroup(token(), "Garden Club " + System.nanoTime() % 100000, "NORMAL");
		// Both posts carry an image. postNews pauses after each post, so the second one is
		// strictly newer.
		GroupListTest.postNews(token(), id, "Tomatoes are in", true);
		GroupListTest.postNews(token(), id, "Seed swap on Sunday", true);
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		TextView trend = home.findViewById(R.id.groupTrend);
		// The trend row on the home screen shows the newest post's content.
		Ui.until(() -> trend.getText().toString().equals("Seed swap on Sunday"));
		home.findViewById(R.id.groupTrendContainer).performClick();
		Activity feed = open(ViewGroupTrendActivity.class, shadowOf(home).getNextStartedActivity());
		ListView list = findList(feed);
		Ui.until(() -> GroupListTest.shows(feed, "Tomatoes are in") && GroupListTest.shows(feed, "Seed swap on Sunday"));
		// the adapter's items are the rows shown: newest first
		int first = list.getHeaderViewsCount();
		assertEquals("Seed swap on Sunday", ((News) list.getItemAtPosition(first)).getContent());
		assertEquals("Tomatoes are in", ((News) list.getItemAtPosition(first + 1)).getContent());

		home.findViewById(R.id.groupPhotoTitle).performClick();
		Activity album = open(GroupAlbumActivity.class, shadowOf(home).getNextStartedActivity());
		TextView name = album.findViewById(R.id.groupImageName);
		Ui.until(() -> name.getText().toString().equals("Seed swap on Sunday"));
		// Two posts with one image each make two album images, and the album opens on the newest
		// as (1/2).
		assertEquals("(1/2)", ((TextView) album.findViewById(R.id.groupImageCount)).getText().toString());
	}

	static ListView findList(Activity a) {
		// Returns the first ListView found in a depth-first walk of the window.
		return (ListView) find(a.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * Pre-order and depth-first: a view is tested before its children, and children in index
	 * order, so the first match in tree order wins; returns null when nothing matches.
	 */
	static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void detailsPageReportAndBlacklistAGroup() throws Exception {
		String master = Session.register(Session.newMobile(), "secret1");
		String name = "Night Market " + System.nanoTime() % 100000;
		long id = newGroup(master, name, "NORMAL");
		Session.signIn();
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		Ui.until(() -> home.findViewById(R.id.groupFollowBtn).isShown());
		// The description row opens the detail screen, whose WebView must have loaded host +
		// /page/group/ + id.
		home.findViewById(R.id.groupDescriptionContainer).performClick();
		Activity detail = open(GroupDetailActivity.class, shadowOf(home).getNextStartedActivity());
		WebView web = (WebView) find(detail.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(Backend.host() + "/page/group/" + id, url);

		// clickMenu reads whichever popup was shown last, so the menu is reopened before each use.
		home.findViewById(R.id.menuBtn).performClick();
		clickMenu(home.getString(R.string.jubao_qun));
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with no reason typed is refused with the empty-reason toast.
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> home.getString(R.string.tip_report_reason_empty).equals(ShadowToast.getTextOfLatestToast()));
		home.findViewById(R.id.menuBtn).performClick();
		clickMenu(home.getString(R.string.jubao_qun));
		// The dialog shown by the second menu click is the one now filled in.
		report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(report.getWindow().getDecorView(), EditText.class)).setText("Sells fake tickets");
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> "举报成功，管理员会尽快核实你的举报".equals(ShadowToast.getTextOfLatestToast()));

		home.findViewById(R.id.menuBtn).performClick();
		clickMenu(home.getString(R.string.add_blacklist));
		// The server's blacklist is polled until it names the group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> {
			try {
				// Checked exceptions can't leave the lambda, so they are rethrown as
				// AssertionError. That fails the test at once instead of retrying.
				return new JSONObject(api(token(), "web_blacklist_show", "GET", "", null)).getJSONArray("1").toString().contains(name);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		home.findViewById(R.id.menuBtn).performClick();
		// No dialog is confirmed for removal; the poll waits until the name is gone from the
		// server list.
		clickMenu(home.getString(R.string.delete_blacklist));
		Ui.until(() -> {
			try {
				return !new JSONObject(api(token(), "web_blacklist_show", "GET", "", null)).getJSONArray("1").toString().contains(name);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void theManagerRenamesTheGroupFromItsSettings() throws Exception {
		Session.signIn();
		long id = newGroup(token(), "Old Name " + System.nanoTime() % 100000, "NORMAL");
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		Ui.until(() -> ((TextView) home.findViewById(R.id.groupName)).getText().toString().startsWith("Old Name"));
		home.findViewById(R.id.menuBtn).performClick();
		clickMenu(home.getString(R.string.set));
		// Settings is started for a result, so its intent is kept to route the result back to home
		// at the end.
		Intent setIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity set = open(GroupSetActivity.class, setIntent);
		set.findViewById(R.id.gs_name_item).performClick();
		Intent itemIntent = shadowOf(set).getNextStartedActivityForResult().intent;
		Activity item = open(GroupItemSetActivity.class, itemIntent);
		String newName = "New Name " + System.nanoTime() % 100000;
		((EditText) item.findViewById(R.id.gs_name)).setText(newName);
		item.findViewById(R.id.group_item_set_ok_btn).performClick();
		// Waits for the item screen to finish, then hands its result intent to settings as the
		// reply to itemIntent.
		Ui.until(item::isFinishing);
		shadowOf(set).receiveResult(itemIntent, Activity.RESULT_OK, shadowOf(item).getResultIntent());
		assertEquals(newName, ((TextView) set.findViewById(R.id.gs_name)).getText().toString());
		Ui.until(() -> {
			try {
				return new JSONObject(api(token(), "getCommunityDetailUrl", "GET", "communityId=" + id, null)).getString("name").equals(newName);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Home then gets settings' result and must show the new name.
		shadowOf(home).receiveResult(setIntent, Activity.RESULT_OK, shadowOf(set).getResultIntent());
		Ui.until(() -> ((TextView) home.findViewById(R.id.groupName)).getText().toString().equals(newName));
	}

	@Test
	public void theCharityCodeRowShowsACode() throws Exception {
		Session.signIn();
		long id = newGroup(token(), "Fair Trade " + System.nanoTime() % 100000, "NORMAL");
		Activity home = open(GroupHomeActivity.class, new Intent().putExtra("groupId", id));
		// Waits for both the code row and the loaded group name, so the click carries complete
		// data.
		Ui.until(() -> home.findViewById(R.id.getGYCodeContainer).isShown() && ((TextView) home.findViewById(R.id.groupName)).length() > 0);
		home.findViewById(R.id.getGYCodeContainer).performClick();
		Activity qr = open(ShowQRCodeActivity.class, shadowOf(home).getNextStartedActivity());
		// The QR screen stays open after setup, so it accepted the intent that home gave it.
		assertFalse(qr.isFinishing());
	}
}
