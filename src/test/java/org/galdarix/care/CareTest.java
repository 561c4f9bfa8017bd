/*
 * Drives the care screens end to end against a running backend: the campus-help follow form, city
 * rewards, the users who joined a reward, forwarding a reward to an in-app friend, and campus
 * helps of the user's school. Each test registers fresh users through Session and sets up server
 * data with the shared HomeTabTest helpers. It then opens screens through start/follow/back, which
 * replay the intents and results that Robolectric records between activities. Finally it checks
 * toasts, view state and the server's JSON through get.
 */
package org.galdarix.care;

import static org.galdarix.home.HomeTabTest.enc;
import static org.galdarix.home.HomeTabTest.post;
import static org.galdarix.home.HomeTabTest.row;
import static org.galdarix.home.HomeTabTest.rowTexts;
import static org.galdarix.home.HomeTabTest.signIn;
import static org.galdarix.home.HomeTabTest.sp;
import static org.galdarix.home.HomeTabTest.texts;
import static org.galdarix.home.HomeTabTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.PublishHelpActivity;
import org.galdarix.activitys.care.CareFollowRxbbmActivity;
import org.galdarix.activitys.care.CareRewardActivity;
import org.galdarix.activitys.care.CareRewardDetailActivity;
import org.galdarix.activitys.care.CareRxbbmActivity;
import org.galdarix.activitys.care.EditCareListActivity;
import org.galdarix.activitys.care.ViewApplyUsersActivity;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.activitys.tool.SelectSchoolActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.security.Encrypter;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Care subjects, rewards, and 入学帮帮忙 with its rows on the home tab. */
@RunWith(RobolectricTestRunner.class)
public class CareTest {

	@Test
	public void followCampusHelpAfterGivingSchoolAndEntryDate() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		signIn(token);
		// Only care id 1 is stored before the editor opens, so the later careIds value of "1,2"
		// shows that following added exactly the event this form carries.
		sp().setMyCareIds(new Integer[] { 1 });
		EditCareListActivity editor = start(EditCareListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditCareListActivity.class));
		// The editor is expected to offer Follow and no Unfollow, since the user follows only care
		// 1.
		waitFor(() -> texts(editor), "爱心悬赏", "入学帮帮忙", "新生入学互助", "Follow");
		assertFalse(texts(editor).contains("Unfollow"));
		row(editor, "Follow").performClick();
		CareFollowRxbbmActivity follow = follow(editor, CareFollowRxbbmActivity.class);
		// The intent the editor built has to name the event being followed; 0 would mean the extra
		// was missing.
		assertEquals(2, follow.getIntent().getIntExtra("eventId", 0));
		View confirm = follow.findViewById(R.id.confirm_and_follow_btn);
		// The confirm button's listener is attached after the screen loads, so a click before this
		// wait would do nothing.
		Ui.until(confirm::hasOnClickListeners);
		confirm.performClick();
		// With neither school nor entry date chosen, the form refuses with a toast and stays open.
		assertEquals("学校或入学时间为空！", ShadowToast.getTextOfLatestToast());

		chooseSchool(follow, "北京", "清华大学");
		follow.findViewById(R.id.enrollYear).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (2013, 8, 1) is 1 September 2013, shown as
		// 2013年09月01日 and stored as "2013-09-01 00:00:00".
		picker.updateDate(2013, 8, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(follow), "2013年09月01日");
		// With the server out of reach nothing is saved: the form stays and follows nothing.
		Ui.whileServerDown(() -> {
			confirm.performClick();
			// In this form the negative button of the confirmation dialog is the one that goes on
			// to save.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Ui.until(() -> follow.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		// A failed save must neither finish the form nor set RESULT_OK, or the editor would show
		// the care as followed.
		assertFalse(follow.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(follow).getResultCode());
		confirm.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.until(follow::isFinishing);
		// The form's result reaches the editor only through this hand-back, which is what makes
		// the editor reload and show Unfollow.
		back(follow, editor);
		waitFor(() -> texts(editor), "Unfollow");
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		JSONObject me = get(token, "getUserInfoUrl", "");
		assertEquals("清华大学", me.getString("school"));
		assertEquals("2013-09-01 00:00:00", me.getString("collegeTime"));
		// The home feed reports the user's followed care ids as a comma-joined string, here the
		// stored 1 plus the new 2.
		assertEquals("1,2", get(token, "web_home", "page=1&pageSize=5&dataType=SYHD&lng=1&lat=1").getString("careIds"));
		// The editor passes a change on to its own caller as RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	/** Mended: the entry date on the profile is sent as it is, and a dismissed warning follows nothing. */
	@Test
	public void campusHelpFormKeepsTheEntryDateAndCancellingFollowsNothing() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		post(token, "userModifyUrl", "collegeTime=" + enc("2012-09-01 00:00:00"));
		signIn(token);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CareFollowRxbbmActivity.class).putExtra("eventId", 2);
		CareFollowRxbbmActivity follow = start(CareFollowRxbbmActivity.class, intent);
		// The entry date already on the profile is prefilled in the form, so only a school needs
		// choosing.
		waitFor(() -> texts(follow), "2012年09月01日");
		chooseSchool(follow, "上海", "复旦大学");
		// With both fields filled from the profile and the picker, confirming finishes the form
		// without a dialog being clicked.
		follow.findViewById(R.id.confirm_and_follow_btn).performClick();
		Ui.until(follow::isFinishing);
		JSONObject me = get(token, "getUserInfoUrl", "");
		assertEquals("复旦大学", me.getString("school"));
		assertEquals("2012-09-01 00:00:00", me.getString("collegeTime"));

		String other = Session.register(Session.newMobile(), "secret1");
		signIn(other);
		CareFollowRxbbmActivity fresh = start(CareFollowRxbbmActivity.class, intent);
		Ui.until(() -> fresh.findViewById(R.id.confirm_and_follow_btn).hasOnClickListeners());
		chooseSchool(fresh, "浙江", "浙江大学");
		fresh.findViewById(R.id.enrollYear).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> true);
		fresh.findViewById(R.id.confirm_and_follow_btn).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button dismisses the warning; the asserts below show that this path saves
		// nothing and leaves the result cancelled.
		warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Ui.until(() -> true);
		assertFalse(warning.isShowing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fresh).getResultCode());
		// A profile that never got a school has no "school" key in the server's user JSON.
		assertFalse(get(other, "getUserInfoUrl", "").has("school"));
	}

	@Test
	public void rewardsOfMyCityJoinAndLeaveOne() throws Exception {
		String token = Session.register(Session.newMobile(), "secret1");
		UserInfo me = signIn(token);
		// The stored city "北京市" is shown in the title as "北京", and the list holds that city's
		// rewards together with the "全国" ones.
		sp().setCity("北京市");
		CareRewardActivity rewards = start(CareRewardActivity.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), CareRewardActivity.class));
		ListView list = rewards.findViewById(R.id.listView);
		waitFor(() -> rowTexts(list), "冬衣募集", "全国", "敬老院探访", "北京", "春季植树");
		assertFalse(rowTexts(list).contains("图书漂流"));
		assertEquals("北京", ((android.widget.TextView) rewards.findViewById(R.id.titleBarRightText)).getText().toString());

		row(list, "春季植树").performClick();
		CareRewardDetailActivity ended = follow(rewards, CareRewardDetailActivity.class);
		waitFor(() -> texts(ended), "Ended", "在城郊种下一片树林");
		// An ended reward keeps its join button visible but not clickable.
		assertFalse(ended.findViewById(R.id.rewardJoinBtn).isClickable());

		row(list, "敬老院探访").performClick();
		CareRewardDetailActivity detail = follow(rewards, CareRewardDetailActivity.class);
		waitFor(() -> texts(detail), "Join", "周末陪伴敬老院的老人");
		Ui.until(() -> detail.findViewById(R.id.rewardJoinBtn).hasOnClickListeners());
		assertFalse(detail.findViewById(R.id.rewardCancelJoinBtn).isShown());
		detail.findViewById(R.id.rewardJoinBtn).performClick();
		// Joining swaps the buttons: cancel becomes shown and join is hidden.
		Ui.until(() -> detail.findViewById(R.id.rewardCancelJoinBtn).isShown());
		assertEquals("参加成功", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.findViewById(R.id.rewardJoinBtn).isShown());
		// The detail screen gets its reward id through this extra, which the backend path needs.
		long id = detail.getIntent().getLongExtra("care.reward.id", 0);
		JSONObject reward = get(token, "web_care_reward_detail", "", id);
		assertTrue(reward.getBoolean("joined"));
		// As the only participant, this user is the first entry of joinedUsers.
		assertEquals((long) me.getId(), reward.getJSONArray("joinedUsers").getJSONObject(0).getLong("id"));

		detail.findViewById(R.id.rewardCancelJoinBtn).performClick();
		Ui.until(() -> detail.findViewById(R.id.rewardJoinBtn).isShown());
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertFalse(get(token, "web_care_reward_detail", "", id).getBoolean("joined"));
	}

	@Test
	public void everyoneWhoJoinedAReward() throws Exception {
		String first = Session.register(Session.newMobile(), "secret1");
		String second = Session.register(Session.newMobile(), "secret1");
		UserInfo me = signIn(Session.register(Session.newMobile(), "secret1"));
		sp().setCity("北京市");
		CareRewardDetailActivity detail = openReward("冬衣募集");
		long id = detail.getIntent().getLongExtra("care.reward.id", 0);
		// The two other users apply directly on the server, each with a different city, before
		// this user joins through the screen.
		post(first, "web_care_reward_apply", "rewardId=" + id + "&city=" + enc("北京市"));
		post(second, "web_care_reward_apply", "rewardId=" + id + "&city=" + enc("上海市"));
		detail.findViewById(R.id.rewardJoinBtn).performClick();
		Ui.until(() -> detail.findViewById(R.id.rewardCancelJoinBtn).isShown());

		// Tapping the joined-count area opens the list of participants for this reward.
		detail.findViewById(R.id.rewardJoinedUserCountContainer).performClick();
		ViewApplyUsersActivity users = follow(detail, ViewApplyUsersActivity.class);
		ListView list = users.findViewById(R.id.listView);
		String[] names = { get(first, "getUserInfoUrl", "").getString("userName"),
				get(second, "getUserInfoUrl", "").getString("userName"), me.getUserName() };
		waitFor(() -> rowTexts(list), names);
		// The header carries the reward's name and the count, three here: two server applicants
		// plus this user.
		waitFor(() -> rowTexts(list), "Joined “冬衣募集”: users", "(3)");
		// Participants are listed in the order they joined, so the first applicant comes before
		// this user.
		assertTrue(rowTexts(list).indexOf(names[0]) < rowTexts(list).indexOf(names[2]));
	}

	@Test
	public void forwardARewardToFriendsInTheApp() throws Exception {
		String friendToken = Session.register(Session.newMobile(), "secret1");
		JSONObject friend = get(friendToken, "web_login_url", "").getJSONObject("user");
		CountDownLatch noticed = new CountDownLatch(1);
		// A chat connection on the friend's behalf, with encryption off, lets the test see the
		// notice the app sends when sharing.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "galdarix.local");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection chat = new XMPPTCPConnection(config);
		chat.addPacketListener(p -> {
			// Only messages whose "type" subject is REWARD_TRANSFER_FRIEND release the latch;
			// other messages are ignored.
			if ("REWARD_TRANSFER_FRIEND".equals(((Message) p).getSubject("type"))) {
				noticed.countDown();
			}
		}, p -> p instanceof Message);
		chat.connect();
		// The chat login is "user-" plus the friend's id, with the password the login response
		// carries in ofPwd after Encrypter.decrypt.
		chat.login("user-" + friend.getLong("id"), Encrypter.decrypt(friend.getString("ofPwd")), "test");
		try {
			signIn(Session.register(Session.newMobile(), "secret1"));
			sp().setCity("北京市");
			CareRewardDetailActivity detail = openReward("敬老院探访");
			detail.findViewById(R.id.rewardShareBtn).performClick();
			// The first item of the share dialog forwards inside the app by opening the contact
			// picker for a result.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
			assertEquals(SelectContactActivity.class.getName(), pick.intent.getComponent().getClassName());
			// The detail screen picks contacts with request code 3 and a limit of 5 contacts.
			assertEquals(3, pick.requestCode);
			assertEquals(5, pick.intent.getIntExtra("SELECT_LIMIT", 0));
			// The picker's answer is a list of user ids as strings, here only the friend.
			shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("idList",
					new ArrayList<String>(Arrays.asList(String.valueOf(friend.getLong("id"))))));
			Ui.until(detail::isFinishing);
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			// The notice travels through the chat server, so it may arrive after the toast; ten
			// seconds is the limit.
			assertTrue(noticed.await(10, TimeUnit.SECONDS));
		} finally {
			// Disconnecting in finally releases the chat login even when an assertion fails.
			chat.disconnect();
		}
	}

	@Test
	public void campusHelpsOfMySchoolAndOfferingHelp() throws Exception {
		String asker = Session.register(Session.newMobile(), "secret1");
		// The asker shares school 2 with the viewer, while "elsewhere" is at school 1 and its help
		// must stay out of the list.
		post(asker, "userModifyUrl", "schoolId=2");
		String elsewhere = Session.register(Session.newMobile(), "secret1");
		post(elsewhere, "userModifyUrl", "schoolId=1");
		askCampusHelp(asker, "#报到#求带路去宿舍楼");
		askCampusHelp(asker, "#行李#行李太多需要人搭把手");
		askCampusHelp(elsewhere, "#报到#另一所学校的求助");
		String token = Session.register(Session.newMobile(), "secret1");
		post(token, "userModifyUrl", "schoolId=2");
		signIn(token);
		// The viewer's position equals that of the posted helps, as lng then lat.
		sp().setCoordinate(116.403963, 39.915119);

		CareRxbbmActivity campus = start(CareRxbbmActivity.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), CareRxbbmActivity.class));
		ListView list = campus.findViewById(R.id.listView);
		waitFor(() -> rowTexts(list), "清华大学", "#报到#求带路去宿舍楼", "#行李#行李太多需要人搭把手");
		assertFalse(rowTexts(list).contains("#报到#另一所学校的求助"));
		assertTrue(campus.findViewById(R.id.titleBarAddBtn).isShown());

		View help = row(list, "#报到#求带路去宿舍楼");
		help.findViewById(R.id.squareHelpBtnApply).performClick();
		Ui.until(() -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
		// After applying, the row changes to the action_help_bracket_1 text, which reflects the
		// application.
		Ui.until(() -> rowTexts(list).contains(campus.getString(R.string.action_help_bracket_1)));
		campus.findViewById(R.id.titleBarAddBtn).performClick();
		Intent publish = shadowOf(campus).getNextStartedActivity();
		assertEquals(PublishHelpActivity.class.getName(), publish.getComponent().getClassName());
		// The add button starts the publish screen bound to the campus topic, so new helps land in
		// this list.
		assertEquals(Constants.HelpInnerTopic.RXBBM_COLLEGE, publish.getSerializableExtra("publish.help.bind.topic"));
	}

	static void askCampusHelp(String token, String body) throws Exception {
		// Publishes a campus-topic help valid for 24 hours at the same point as the viewer; the
		// body is URL-encoded because it holds # and CJK text.
		post(token, "web_publish_help", "validHour=24&message.point=1&message.body=" + enc(body)
				+ "&message.innerTopic=RXBBM_COLLEGE&message.lat=39.915119&message.lng=116.403963");
	}

	/** The reward's screen as reached from the rewards list. */
	static CareRewardDetailActivity openReward(String subject) {
		// Opens through the list rather than by id, so the detail gets the same intent extras the
		// app builds.
		CareRewardActivity rewards = start(CareRewardActivity.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), CareRewardActivity.class));
		ListView list = rewards.findViewById(R.id.listView);
		waitFor(() -> rowTexts(list), subject);
		row(list, subject).performClick();
		CareRewardDetailActivity detail = follow(rewards, CareRewardDetailActivity.class);
		// Returns only once the join button has its listener, so callers can click at once.
		Ui.until(() -> detail.findViewById(R.id.rewardJoinBtn).hasOnClickListeners());
		return detail;
	}

	/** The school picker of the form: a province, then one of its schools. */
	static void chooseSchool(CareFollowRxbbmActivity form, String province, String school) {
		// The province and the school are picked in the same picker screen, one list after the
		// other.
		form.findViewById(R.id.school).performClick();
		SelectSchoolActivity schools = follow(form, SelectSchoolActivity.class);
		pick(schools, province);
		pick(schools, school);
		// The picker's result goes back to the form, which fills the school field from it.
		back(schools, form);
	}

	static void pick(SelectSchoolActivity schools, String name) {
		ListView list = schools.findViewById(R.id.schoolList);
		Ui.until(() -> rowTexts(list).contains(name));
		// The row position also serves as the item id in the click below.
		int position = rowTexts(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start, resume and visible before the activity is used.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		Ui.until(() -> true);
		return a;
	}

	/** The screen the activity started, opened with the intent it built. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// The intent is peeked rather than taken, so that back() can later take it from the same
		// queue as the request to answer.
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Hands the child's result to the parent that started it. */
	static void back(Activity child, Activity parent) {
		// This takes the start request the parent queued, so follow() must have been used to open
		// the child from this parent.
		Intent request = shadowOf(parent).getNextStartedActivity();
		// The parent gets the child's code and data as onActivityResult, the way the system would
		// deliver them.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Ui.until(() -> true);
	}

	/** A GET to the backend as the token's user (1$ in the path replaced by id). */
	static JSONObject get(String token, String resource, String query, long... id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resource names are looked up as app string resources, so the test hits the same paths as
		// the app.
		String path = app.getString(app.getResources().getIdentifier(resource, "string", app.getPackageName()));
		// "1$" is replaced by the first id or removed when none is given; "?" is added even for an
		// empty query.
		HttpURLConnection c = (HttpURLConnection) new URL(Backend.host() + path.replace("1$",
				id.length > 0 ? String.valueOf(id[0]) : "") + "?" + query).openConnection();
		c.setRequestProperty("Cookie", "userToken=" + token);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getInputStream throws for an error status, so a failed request fails the test here
		// instead of being parsed.
		c.getInputStream().transferTo(body);
		return new JSONObject(body.toString("UTF-8"));
	}
}
