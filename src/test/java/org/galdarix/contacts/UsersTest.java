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
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.TabMyActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.ViewUserMoreActivity;
import org.galdarix.activitys.setting.BlacklistActivity;
import org.galdarix.bean.UserInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Users and the Me tab (issue 9): a user's profile, details, report and blacklist (J18-J21), my
 * blacklist (S8), my summary and trends (J22, J23), a timeline (L1), a user's trends (R1),
 * inviting phone contacts (IN1, IN2) and picking contacts (T8).
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	/** J18 and J19: a contact's profile with the groups joined, then the details from the menu. */
	@Test
	public void profileOfAContactShowsGroupsAndDetails() throws Exception {
		UserInfo me = Session.signIn();
		String b = Session.register(Session.newMobile(), "secret1");
		UserInfo bUser = userOf(b);
		call(b, "POST", "contactsUrl", "targetId=" + me.getId());
		call(token(), "POST", "contactsUrl", "targetId=" + bUser.getId());
		call(b, "POST", "createCommunity", "com.name=BGroup" + Session.newMobile());
		call(b, "POST", "createCommunity", "com.name=BGroup" + Session.newMobile());
		call(b, "POST", "publishNewsUrl", "content=" + enc("Morning run"));

		ViewUserActivity profile = profile(bUser.getId());
		Ui.until(() -> texts(profile).contains("Morning run"));
		List<String> texts = texts(profile);
		assertTrue(texts.toString(), texts.contains(bUser.getUserName()) && texts.contains("Level: Lv1 / 0 points"));
		assertTrue(texts.toString(), texts.contains("(2)") && texts.contains("Chat") && !texts.contains("Contacter"));
		assertEquals(2, ((ViewGroup) profile.findViewById(R.id.viewUserJoinGroupGrid)).getChildCount());

		profile.findViewById(R.id.viewUserMore).performClick();
		clickMenuItem("More info");
		Activity more = Robolectric.buildActivity(ViewUserMoreActivity.class, shadowOf(profile).getNextStartedActivity())
				.setup().get();
		String mobile = new JSONObject(call(b, "GET", "getUserInfoUrl", "")).getString("mobile");
		Ui.until(() -> texts(more).contains(mobile));
		assertTrue(texts(more).contains(bUser.getUserName()));
	}

	/** J20: an empty reason only gives the tip; a reason is sent and acknowledged. */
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
	 * J21 and S8: two users put on my blacklist from their profiles (the menu item flips), then
	 * the blacklist screen from the Me tab lists both and takes one off.
	 */
	@Test
	public void blacklistFromProfilesAndManagedFromMeTab() throws Exception {
		Session.signIn();
		UserInfo b = userOf(Session.register(Session.newMobile(), "secret1"));
		UserInfo c = userOf(Session.register(Session.newMobile(), "secret1"));
		for (UserInfo u : new UserInfo[] { b, c }) {
			ViewUserActivity profile = profile(u.getId());
			profile.findViewById(R.id.viewUserMore).performClick();
			clickMenuItem("Add to blacklist");
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Ui.until(() -> "加入黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
			profile.findViewById(R.id.viewUserMore).performClick();
			clickMenuItem("Remove from blacklist");
			Ui.until(() -> "移出黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
			profile.findViewById(R.id.viewUserMore).performClick();
			clickMenuItem("Add to blacklist");
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Ui.until(() -> "加入黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
		}

		TabMyActivity me = Robolectric.buildActivity(TabMyActivity.class).setup().get();
		me.findViewById(R.id.settingBtn).performClick();
		clickMenuItem("Blacklist");
		BlacklistActivity blacklist = Robolectric.buildActivity(BlacklistActivity.class,
				shadowOf(me).getNextStartedActivity()).setup().get();
		Ui.until(() -> blacklist.findViewById(R.id.blacklistListView) != null
				&& rows((ListView) blacklist.findViewById(R.id.blacklistListView)).size() == 4);
		ListView users = (ListView) blacklist.findViewById(R.id.blacklistListView);
		assertEquals(List.of(b.getUserName(), "Remove", c.getUserName(), "Remove"), rows(users));
		ContactsTest.shownRow(users, b.getUserName()).findViewById(R.id.blacklistRemoveBtn).performClick();
		Ui.until(() -> rows(users).size() == 2);

		JSONArray left = new JSONObject(call(token(), "GET", "web_blacklist_show", "")).getJSONArray("0");
		assertEquals(1, left.length());
		assertEquals(c.getId().longValue(), left.getJSONObject(0).getLong("id"));
	}

	// ---------------------------------------------------------------------------------------------

	/** The profile screen as a contact row, a request row or a notification opens it. */
	static ViewUserActivity profile(long userId) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewUserActivity.class);
		intent.putExtra("userId", userId);
		ViewUserActivity profile = Robolectric.buildActivity(ViewUserActivity.class, intent).setup().get();
		Ui.until(() -> ((TextView) profile.findViewById(R.id.viewUserLevel)).getText().length() > 0);
		return profile;
	}

	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		ContactsTest.visibleTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}
}
