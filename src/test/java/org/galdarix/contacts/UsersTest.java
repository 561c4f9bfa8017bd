/*
 * Robolectric tests that drive the user screens end to end. Each test signs in through Session and
 * seeds data by calling the backend directly with a user's token. It then builds an activity,
 * replays the intent that activity started to build the next screen, and polls with Ui.until until
 * the asynchronous load shows the expected text. The helper profile opens ViewUserActivity by id,
 * texts collects visible strings, phoneBook installs a fake address book, and blacklistMenu drives
 * one menu action and waits for its toast. Toasts and dialogs are read from Robolectric shadows,
 * so each step has to wait for or reset the latest toast before it checks one.
 */
package org.galdarix.contacts;

import static org.galdarix.contacts.ContactsTest.befriend;
import static org.galdarix.contacts.ContactsTest.call;
import static org.galdarix.contacts.ContactsTest.callForHeader;
import static org.galdarix.contacts.ContactsTest.clickMenuItem;
import static org.galdarix.contacts.ContactsTest.enc;
import static org.galdarix.contacts.ContactsTest.rows;
import static org.galdarix.contacts.ContactsTest.token;
import static org.galdarix.contacts.ContactsTest.userOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.PublishNewsActivity;
import org.galdarix.activitys.TabMyActivity;
import org.galdarix.activitys.ViewMyTrendActivity;
import org.galdarix.activitys.invite.InviteByNoteBookActivity;
import org.galdarix.activitys.invite.SelectInviteTypeActivity;
import org.galdarix.activitys.timeline.TimelineActivity;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.activitys.trend.ViewUserTrendActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.ViewUserMoreActivity;
import org.galdarix.activitys.setting.BlacklistActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.InviteCodeUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import backend.SessionApi;

/**
 * Users and the Me tab: a user's profile, details, report and blacklist, my blacklist, my summary
 * and trends, a timeline, a user's trends, inviting phone contacts and picking contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	/** A contact's profile with the groups joined, then the details from the menu. */
	@Test
	public void profileOfAContactShowsGroupsAndDetails() throws Exception {
		// token() is used later as the signed-in user's own token.
		UserInfo me = Session.signIn();
		String b = Session.register(Session.newMobile(), "secret1");
		UserInfo bUser = userOf(b);
		// Contact requests go both ways, so b becomes my contact and the profile offers Chat
		// rather than Contacter.
		call(b, "POST", "contactsUrl", "targetId=" + me.getId());
		call(token(), "POST", "contactsUrl", "targetId=" + bUser.getId());
		// Group names are made unique with a fresh mobile number; two groups give the "(2)" count
		// and two grid cells.
		call(b, "POST", "createCommunity", "com.name=BGroup" + Session.newMobile());
		call(b, "POST", "createCommunity", "com.name=BGroup" + Session.newMobile());
		call(b, "POST", "publishNewsUrl", "content=" + enc("Morning run"));

		ViewUserActivity profile = profile(bUser.getId());
		// The post is waited for first so that the profile data has arrived before all texts are
		// read once.
		Ui.until(() -> texts(profile).contains("Morning run"));
		List<String> texts = texts(profile);
		// A newly registered user is expected at level 1 with 0 points.
		assertTrue(texts.toString(), texts.contains(bUser.getUserName()) && texts.contains("Level: Lv1 / 0 points"));
		assertTrue(texts.toString(), texts.contains("(2)") && texts.contains("Chat") && !texts.contains("Contacter"));
		assertEquals(2, ((ViewGroup) profile.findViewById(R.id.viewUserJoinGroupGrid)).getChildCount());

		profile.findViewById(R.id.viewUserMore).performClick();
		// The More info item starts ViewUserMoreActivity; its intent is replayed to build that
		// screen.
		clickMenuItem("More info");
		Activity more = Robolectric.buildActivity(ViewUserMoreActivity.class, shadowOf(profile).getNextStartedActivity())
				.setup().get();
		// The mobile number is read back as b through getUserInfoUrl, and the details screen must
		// show it.
		String mobile = new JSONObject(call(b, "GET", "getUserInfoUrl", "")).getString("mobile");
		Ui.until(() -> texts(more).contains(mobile));
		assertTrue(texts(more).contains(bUser.getUserName()));
		// Opened without a user, the profile closes.
		assertTrue(Robolectric.buildActivity(ViewUserActivity.class).setup().get().isFinishing());
	}

	/** An empty reason only gives the tip; a reason is sent and acknowledged. */
	@Test
	public void reportingAUserNeedsAReason() throws Exception {
		Session.signIn();
		UserInfo other = userOf(Session.register(Session.newMobile(), "secret1"));
		ViewUserActivity profile = profile(other.getId());

		profile.findViewById(R.id.viewUserMore).performClick();
		clickMenuItem("Report");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(() -> profile.getString(R.string.tip_report_reason_empty).equals(ShadowToast.getTextOfLatestToast()));

		profile.findViewById(R.id.viewUserMore).performClick();
		clickMenuItem("Report");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Spam messages");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.until(() -> "举报成功，管理员会尽快核实你的举报".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Two users put on my blacklist from their profiles (the menu item flips), then
	 * the blacklist screen from the Me tab lists both and takes one off.
	 */
	@Test
	public void blacklistFromProfilesAndManagedFromMeTab() throws Exception {
		Session.signIn();
		UserInfo b = userOf(Session.register(Session.newMobile(), "secret1"));
		UserInfo c = userOf(Session.register(Session.newMobile(), "secret1"));
		// Each user goes through add, remove and add again, so the menu label flips both ways and
		// both users end up blacklisted.
		for (UserInfo u : new UserInfo[] { b, c }) {
			ViewUserActivity profile = profile(u.getId());
			blacklistMenu(profile, "Add to blacklist", "加入黑名单成功");
			blacklistMenu(profile, "Remove from blacklist", "移出黑名单成功");
			blacklistMenu(profile, "Add to blacklist", "加入黑名单成功");
		}

		TabMyActivity me = Robolectric.buildActivity(TabMyActivity.class).setup().get();
		me.findViewById(R.id.settingBtn).performClick();
		clickMenuItem("Blacklist");
		BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class,
				shadowOf(me).getNextStartedActivity()).setup().get();
		// Each blacklisted user yields two texts, the name and its Remove button, so two users
		// make 4 rows.
		Ui.until(() -> blacklist.findViewById(R.id.blacklistListView) != null
				&& rows((ListView) blacklist.findViewById(R.id.blacklistListView)).size() == 4);
		ListView users = (ListView) blacklist.findViewById(R.id.blacklistListView);
		assertEquals(List.of(b.getUserName(), "Remove", c.getUserName(), "Remove"), rows(users));
		// Removing b must leave only c's two texts.
		ContactsTest.shownRow(users, b.getUserName()).findViewById(R.id.blacklistRemoveBtn).performClick();
		Ui.until(() -> rows(users).size() == 2);

		// The backend's blacklist, read under key "0", must hold only c's id.
		JSONArray left = new JSONObject(call(token(), "GET", "web_blacklist_show", "")).getJSONArray("0");
		assertEquals(1, left.length());
		assertEquals(c.getId().longValue(), left.getJSONObject(0).getLong("id"));
	}


	/**
	 * The Me tab shows my profile and credits; my trends list my two posts and
	 * offer a new one; my timeline lists the activity I hosted and the friend I invited.
	 */
	@Test
	public void meTabShowsMySummaryTrendsAndTimeline() throws Exception {
		UserInfo me = Session.signIn();
		String myToken = token();
		// Two posts are made in order, so "Second post" is the newer one.
		call(myToken, "POST", "publishNewsUrl", "content=" + enc("First post"));
		call(myToken, "POST", "publishNewsUrl", "content=" + enc("Second post"));
		// callForHeader returns the Location header, which is used as the new group's id.
		String group = callForHeader(myToken, "createCommunity", "com.name=Host" + Session.newMobile(), "Location");
		// Tomorrow's date (now plus 86400000 ms, i.e. 24 h) keeps the activity in the future: due
		// 08:00, start 09:00, end 12:00.
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
		call(myToken, "POST", "web_publish_activity", "activity.communityId=" + group + "&activity.subject=Park+cleanup"
				+ "&activity.body=Bring+gloves&activity.startTime=" + day + "+09:00:00&activity.endTime=" + day
				+ "+12:00:00&activity.dueTime=" + day + "+08:00:00");
		String invitee = Session.newMobile();
		// The invitee gets an SMS code and registers with my id encoded by InviteCodeUtil as
		// invite code, so my timeline gains an invite entry.
		call(null, "POST", "getSmsVerifyCodeUrl", "mobile=" + enc(Encrypter.encrypt(invitee)) + "&exist=false");
		call(null, "POST", "regeditUrl", "mobile=" + invitee + "&password=" + enc(Encrypter.encrypt("secret1"))
				+ "&validateCode=" + SessionApi.smsCodeOf(invitee) + "&inviteCode=" + InviteCodeUtil.encrypt(me.getId()));

		TabMyActivity tab = Robolectric.buildActivity(TabMyActivity.class).setup().get();
		// The text "100" is waited for as the sign that the summary has loaded; the other fields
		// are checked afterwards.
		Ui.until(() -> texts(tab).contains("100"));
		assertTrue(texts(tab).toString(), texts(tab).containsAll(List.of(me.getUserName(), "Level: Lv1 / 0 points", "0")));

		tab.findViewById(R.id.myTrendBtn).performClick();
		ViewMyTrendActivity trends = Robolectric.buildActivity(ViewMyTrendActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		ListView trendList = (ListView) trends.findViewById(R.id.listView);
		Ui.until(() -> rows(trendList).toString().contains("Second post"));
		String shown = rows(trendList).toString();
		// Trends list the newest first, and the published activity appears as a trend whose
		// subject follows a fixed prefix.
		assertTrue(shown, shown.indexOf("Second post") < shown.indexOf("First post") && shown.contains("发起活动Park cleanup"));
		trends.findViewById(R.id.titleBarAddBtn).performClick();
		// The title bar's add button must start PublishNewsActivity.
		assertEquals(PublishNewsActivity.class.getName(), shadowOf(trends).getNextStartedActivity().getComponent().getClassName());

		tab.findViewById(R.id.myTimelineBtn).performClick();
		TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		ListView deeds = (ListView) timeline.findViewById(R.id.listView);
		Ui.until(() -> rows(deeds).size() > 0);
		String lines = rows(deeds).toString();
		// In the timeline, the invite entry comes before the hosted-activity entry.
		assertTrue(lines, lines.indexOf("邀请好友") >= 0 && lines.indexOf("成功发起公益活动Park cleanup") > lines.indexOf("邀请好友"));
	}

	/** A user's latest post on the profile opens the user's trends, newest first. */
	@Test
	public void profileOpensTheUsersTrends() throws Exception {
		Session.signIn();
		String b = Session.register(Session.newMobile(), "secret1");
		call(b, "POST", "publishNewsUrl", "content=" + enc("Old news"));
		call(b, "POST", "publishNewsUrl", "content=" + enc("Fresh news"));
		ViewUserActivity profile = profile(userOf(b).getId());
		Ui.until(() -> texts(profile).contains("Fresh news"));

		profile.findViewById(R.id.viewUserViewLatestMessageContainer).performClick();
		ViewUserTrendActivity trends = Robolectric.buildActivity(ViewUserTrendActivity.class,
				shadowOf(profile).getNextStartedActivity()).setup().get();
		ListView list = (ListView) trends.findViewById(R.id.listView);
		Ui.until(() -> rows(list).toString().contains("Old news"));
		String shown = rows(list).toString();
		assertTrue(shown, shown.indexOf("Fresh news") < shown.indexOf("Old news"));
	}

	/**
	 * From the Me tab's menu, invite by address book lists the phone's contacts but
	 * not a number that already belongs to a contact; sending with none ticked only gives the tip;
	 * ticking two opens the SMS app with both numbers and my invite code.
	 */
	@Test
	public void invitingPhoneContactsBySms() throws Exception {
		UserInfo me = Session.signIn();
		String friendMobile = Session.newMobile();
		String friend = Session.register(friendMobile, "secret1");
		// Both contact requests make the friend a contact, so the friend's number must be left out
		// of the invite list.
		call(friend, "POST", "contactsUrl", "targetId=" + me.getId());
		call(token(), "POST", "contactsUrl", "targetId=" + userOf(friend).getId());
		ContactsTest.groupsTab();
		// Three phone entries are given, one of them carrying the friend's mobile.
		phoneBook(new String[][] { { "13900000001", "Zhang San" }, { friendMobile, "Already Friend" },
				{ "13900000002", "李四" } });

		TabMyActivity tab = Robolectric.buildActivity(TabMyActivity.class).setup().get();
		tab.findViewById(R.id.settingBtn).performClick();
		clickMenuItem("Invite friends");
		Activity select = Robolectric.buildActivity(SelectInviteTypeActivity.class, shadowOf(tab).getNextStartedActivity())
				.setup().get();
		select.findViewById(R.id.invite_from_abook).performClick();
		InviteByNoteBookActivity invite = Robolectric.buildActivity(InviteByNoteBookActivity.class,
				shadowOf(select).getNextStartedActivity()).setup().get();
		ListView list = (ListView) invite.findViewById(R.id.listview);
		Ui.until(() -> {
			// Each poll moves the main looper's clock on 100 ms so delayed work can run; the list
			// counts as loaded once the adapter has any row.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return list.getAdapter().getCount() > 0;
		});
		// Each contact yields its name, then its number; the friend is excluded and 李四 is listed
		// before Zhang San.
		assertEquals(List.of("李四", "13900000002", "Zhang San", "13900000001"), rows(list));

		invite.findViewById(R.id.contactSelectBtn).performClick();
		// Sending with nothing ticked only shows the minimum-selection toast and starts nothing.
		assertEquals("请至少选择1个联系人", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 2; i++) {
			// Positions 0 and 1 are 李四 (13900000002) and Zhang San (13900000001), which sets the
			// order of numbers in the smsto URI.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		invite.findViewById(R.id.contactSelectBtn).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		// The numbers are joined with ';' in list order.
		assertEquals("smsto:13900000002;13900000001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(InviteCodeUtil.encrypt(me.getId())));
	}

	/**
	 * The contact picker, as the guarantee screen opens it (at most one of the given contacts), groups them by
	 * letter; picking two is refused with the limit tip, picking one returns its id and name.
	 */
	@Test
	public void pickingContactsKeepsTheLimit() throws Exception {
		UserInfo me = Session.signIn();
		UserInfo b = befriend(token(), me.getId());
		UserInfo c = befriend(token(), me.getId());
		ContactsTest.groupsTab();

		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SelectContactActivity.class);
		// A limit of 1 and the ids of b and c as strings restrict the picker to those two
		// contacts.
		intent.putExtra("SELECT_LIMIT", 1);
		intent.putStringArrayListExtra("INCLUDE_CONTACTS",
				new ArrayList<String>(List.of(String.valueOf(b.getId()), String.valueOf(c.getId()))));
		SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, intent).setup().get();
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.contact_list_view);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// Both contacts fall under a single letter group, U.
		assertEquals("U", ((TextView) adapter.getGroupView(0, true, null, list).findViewById(R.id.letter)).getText().toString());
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		for (int i = 0; i < adapter.getChildrenCount(0); i++) {
			// Child views are inflated without a convertView, and their checkboxes are kept so one
			// can be unticked later.
			boxes.add((CheckBox) adapter.getChildView(0, i, false, null, list).findViewById(R.id.checkbox));
			boxes.get(i).setChecked(true);
		}
		picker.findViewById(R.id.contactSelectBtn).performClick();
		Ui.until(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().equals(picker.getString(R.string.tip_select_max_limit).replace("?", "1")));

		// Unticking b leaves c alone, within the limit, so the picker finishes with a result.
		boxes.get(0).setChecked(false);
		picker.findViewById(R.id.contactSelectBtn).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// The result carries only c's id in idList, and contacterNames holds c's name but not b's.
		assertEquals(List.of(String.valueOf(c.getId())), result.getStringArrayListExtra("idList"));
		assertTrue(result.getStringExtra("contacterNames"), result.getStringExtra("contacterNames").contains(c.getUserName()));
		assertFalse(result.getStringExtra("contacterNames").contains(b.getUserName()));
	}

	// ---------------------------------------------------------------------------------------------

	/** The phone's address book (number, display name), as the contacts provider answers Phone.CONTENT_URI. */
	private static void phoneBook(String[][] entries) {
		// Every query is answered with all the given entries, whatever the URI, selection or
		// order.
		ContentProvider provider = new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// The cursor takes the caller's projection, and each row puts number then name
				// first. MatrixCursor.addRow throws unless the projection has exactly two columns.
				MatrixCursor cursor = new MatrixCursor(projection);
				for (String[] e : entries) {
					cursor.addRow(new Object[] { e[0], e[1] });
				}
				return cursor;
			}

			// The remaining operations do nothing, returning null or 0.
			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		// Registering under ContactsContract.AUTHORITY routes the app's address-book queries on
		// the shadow resolver to this provider.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
	}

	/** Picks the blacklist item of the profile's menu (confirming an add) and waits for the answer. */
	private static void blacklistMenu(ViewUserActivity profile, String item, String answer) {
		// Clearing the last toast stops the wait from matching an earlier step's identical answer,
		// as the third add expects the same toast as the first.
		ShadowToast.reset();
		profile.findViewById(R.id.viewUserMore).performClick();
		clickMenuItem(item);
		// Only adding asks for confirmation; removing acts at once.
		if (item.startsWith("Add")) {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Ui.until(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The profile screen as a contact row, a request row or a notification opens it. */
	static ViewUserActivity profile(long userId) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewUserActivity.class);
		// The id goes in as a long extra named userId.
		intent.putExtra("userId", userId);
		ViewUserActivity profile = Robolectric.buildActivity(ViewUserActivity.class, intent).setup().get();
		// A non-empty level label marks the profile as loaded, which callers rely on before
		// reading it.
		Ui.until(() -> ((TextView) profile.findViewById(R.id.viewUserLevel)).getText().length() > 0);
		return profile;
	}

	/**
	 * Visible strings are collected from the whole decor view by ContactsTest.visibleTexts, in its
	 * traversal order.
	 */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		ContactsTest.visibleTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}
}
