/*
 * Robolectric tests that drive the activity screens against the HTTP backend. Each test signs a
 * user in and seeds groups, activities and applications through Stage's server calls. It then
 * opens a screen, clicks its views and waits with Ui.until for the asynchronous loads to land.
 * Assertions check both what the screen shows (texts, toasts, result codes, list counts) and what
 * the server answers afterwards. The shared helpers row and openDetail find a shown list row by
 * its text and open an activity detail only once it has loaded.
 */
package org.galdarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.ActivityVolunteerTabActivity;
import org.galdarix.activitys.MyActivityActivity;
import org.galdarix.activitys.PublishActivityActivity;
import org.galdarix.activitys.SelectGroup2PublishActivityActivity;
import org.galdarix.activitys.ShowOrdersActivity;
import org.galdarix.activitys.TransferActivity;
import org.galdarix.bean.UserInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Activities (events): publish, view, apply, sign in, manage applicants, pay, my activities, forward. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	/** My group is offered; the filled form is published to it. */
	@Test
	public void publishAnActivityForMyGroup() throws Exception {
		// Session.signIn() registers a new mobile each time, so names built with this user's id
		// stay unique across tests.
		UserInfo me = Session.signIn();
		Stage.group(Stage.token(), "登山社" + me.getId());
		// The id of the second group is kept for the check on the server's answer at the end.
		long groupId = Stage.group(Stage.token(), "读书会" + me.getId());
		Stage.syncGroups();

		SelectGroup2PublishActivityActivity select = Stage.start(SelectGroup2PublishActivityActivity.class,
				new Intent(Stage.app(), SelectGroup2PublishActivityActivity.class));
		ListView groups = (ListView) select.findViewById(R.id.groupList);
		// Rows come in creation order, so the group made first is row 0.
		assertEquals("登山社" + me.getId(), ((TextView) groups.getChildAt(0)).getText().toString());
		assertEquals("读书会" + me.getId(), ((TextView) groups.getChildAt(1)).getText().toString());
		// Row 1 is 读书会, the group whose id groupId holds; Stage.next is handed the activity that
		// the click started.
		shadowOf(groups).performItemClick(1);
		PublishActivityActivity publish = Stage.next(select, PublishActivityActivity.class);
		TextView place = (TextView) publish.findViewById(R.id.pubActSelectPlaceLocation);
		// The place text arrives after the screen starts, without any input; the form is filled
		// only once it is there.
		Ui.until(() -> place.getText().length() > 0);

		((TextView) publish.findViewById(R.id.pubActActivityTopic)).setText("香山徒步");
		((TextView) publish.findViewById(R.id.pubActActivityBody)).setText("周六一起去香山");
		((TextView) publish.findViewById(R.id.pubActNumberMax)).setText("20");
		publish.findViewById(R.id.pubActSubmitBtn).performClick();
		// On success the screen finishes itself, so isFinishing marks the end of the publish
		// request.
		Ui.until(publish::isFinishing);

		assertEquals("发布活动成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		String[] mine = Stage.call("GET", "web_publish_activity", null, null, Stage.token());
		// On the server, the published activity must carry the subject and the id of the group
		// picked in row 1, not the first group's id.
		assertTrue(mine[1], mine[1].contains("\"subject\":\"香山徒步\"") && mine[1].contains("\"hostGroupId\":" + groupId));
	}

	/** The detail shows the activity, its two applicants and a reply. */
	@Test
	public void viewAnActivityWithApplicantsAndReplies() throws Exception {
		// hostedActivity gives the host's token at index 0 and the activity id as text at index 1.
		String[] hosted = Stage.hostedActivity("环湖骑行", "");
		String host = hosted[0];
		long id = Long.parseLong(hosted[1]);
		// Each applicant is a freshly registered user applying with its own token, which makes the
		// count (2) checked below.
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + id, Session.register(Session.newMobile(), "secret1")));
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + id, Session.register(Session.newMobile(), "secret1")));
		Stage.assertOk(Stage.call("POST", "web_reply", null, "relateId=" + id + "&type=ACTIVITY&body=" + Stage.enc("几点集合？"), host));
		// The app now acts as a third user who is neither host nor applicant, so the detail offers
		// the apply action.
		Session.signIn();

		ActivityDetailActivity detail = openDetail(id);
		ListView list = (ListView) detail.findViewById(R.id.activityDetailListView);
		// Three adapter rows are awaited before any text is read.
		Ui.until(() -> list.getAdapter().getCount() == 3);
		List<String> texts = Ui.texts(detail.getWindow().getDecorView(), new ArrayList<String>());
		// Row 1 is built again through the adapter, and its texts are added to those found in the
		// window.
		Stage.texts(list.getAdapter().getView(1, null, list), texts);
		assertTrue(texts.toString(), texts.contains("环湖骑行") && texts.contains("(2)") && texts.contains("几点集合？"));
		assertTrue(texts.toString(), texts.contains(detail.getString(R.string.action_apply)));
	}

	/** Apply, then cancel the application. */
	@Test
	public void applyThenCancel() throws Exception {
		String[] hosted = Stage.hostedActivity("周末排练", "");
		String host = hosted[0];
		long id = Long.parseLong(hosted[1]);
		Session.signIn();

		ActivityDetailActivity detail = openDetail(id);
		TextView button = (TextView) detail.findViewById(R.id.activityDetailBtnApplyText);
		// One button both applies and cancels; its label shows which of the two it will do next.
		detail.findViewById(R.id.activityDetailBtnApply).performClick();
		Ui.until(() -> button.getText().toString().equals(detail.getString(R.string.action_cancel_apply)));
		assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
		// The host's token reads the application list, whose totalCount goes to 1 here and back to
		// 0 after the cancel.
		assertTrue(Stage.call("GET", "web_activity_applys", null, "activityId=" + id, host)[1].contains("\"totalCount\":1"));

		detail.findViewById(R.id.activityDetailBtnApply).performClick();
		Ui.until(() -> button.getText().toString().equals(detail.getString(R.string.action_apply)));
		assertEquals("取消报名成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Stage.call("GET", "web_activity_applys", null, "activityId=" + id, host)[1].contains("\"totalCount\":0"));
	}

	/** An approved applicant signs in at the place while the activity runs. */
	@Test
	public void signInAtTheActivity() throws Exception {
		String[] hosted = Stage.hostedActivity("社区清扫", "");
		String host = hosted[0];
		long id = Long.parseLong(hosted[1]);
		Session.signIn();
		// The signed-in user applies directly on the server before the detail is opened.
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + id, Stage.token()));

		ActivityDetailActivity detail = openDetail(id);
		TextView signIn = (TextView) detail.findViewById(R.id.activityDetailSignInBtn);
		assertEquals(detail.getString(R.string.sign_in), signIn.getText().toString());
		signIn.performClick();
		// The label turning to have_sign_in marks success; the server then records signIn true for
		// the application.
		Ui.until(() -> signIn.getText().toString().equals(detail.getString(R.string.have_sign_in)));
		assertTrue(Stage.call("GET", "web_activity_applys", null, "activityId=" + id, host)[1].contains("\"signIn\":true"));
	}

	/** The publisher approves two waiting applicants at once, then notifies the approved ones over chat. */
	@Test
	public void approveApplicantsAndNotifyThem() throws Exception {
		// The signed-in user is the host; the nanoTime suffix keeps the group name unique.
		Session.signIn();
		String host = Stage.token();
		long groupId = Stage.group(host, "读书会" + System.nanoTime());
		long id = Stage.activity(host, groupId, "读书分享", "&activity.joinValid=true");
		// Two more users, each array giving a token at index 0 and a chat id as text at index 1;
		// both apply with their tokens.
		String[] b = Stage.user(), c = Stage.user();
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + id, b[0]));
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + id, c[0]));

		// The same intent opens the screen again later, once while offline and once to destroy it
		// early.
		Intent intent = new Intent(Stage.app(), ActivityVolunteerTabActivity.class).putExtra("activityId", id)
				.putExtra("activityType", 0).putExtra("groupId", groupId);
		ActivityVolunteerTabActivity tab = Stage.start(ActivityVolunteerTabActivity.class, intent);
		// Page fragments are found by the tag FragmentPagerAdapter gives them,
		// android:switcher:<pager id>:<position>; position 1 is the pending list.
		View pending = tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
		ListView list = (ListView) pending.findViewById(R.id.activityVolunteerList);
		// The adapter counts one row beyond the two applicants; once both are approved only that
		// row is left, so the count becomes 1.
		Ui.until(() -> list.getAdapter().getCount() == 3);
		((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
		View batch = pending.findViewById(R.id.activityVolunteerBatchApprove);
		// The batch button's label carries the number of checked rows, (2) here.
		assertEquals(tab.getString(R.string.batch_approve) + "(2)", Stage.texts(batch, new ArrayList<String>()).get(0));
		batch.performClick();
		Ui.until(() -> list.getAdapter().getCount() == 1);
		// The server confirms that both applicants were approved.
		assertTrue(Stage.call("GET", "web_activity_applys", null, "activityId=" + id, host)[1].contains("\"joinCount\":2"));
		assertTrue(Ui.texts(tab.getWindow().getDecorView(), new ArrayList<String>())
				.contains(tab.getString(R.string.approve_success) + "(2)"));

		// Chat messages arrive on the connection's threads while Ui.until reads the list on the
		// test thread, hence the copy-on-write list.
		List<String> inbox = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// Listens as the first extra user, who is one of the two approved.
		org.jivesoftware.smack.tcp.XMPPTCPConnection chat = Stage.chat(Long.parseLong(b[1]), inbox);
		try {
			tab.findViewById(R.id.sendMessageBtn).performClick();
			// The dialog's view is the text field for the notice; the positive button sends it.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("明早八点图书馆见");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// First the sender's toast, then delivery to the listening user.
			Ui.until(() -> "通知发送成功！".equals(ShadowToast.getTextOfLatestToast()));
			Ui.until(() -> inbox.contains("明早八点图书馆见"));
		} finally {
			// Disconnects even when a wait times out, so the chat connection does not outlive the
			// test.
			chat.disconnect();
		}

		// Opened while the server is out of reach, the approved list loads on a pull once it is back.
		ActivityVolunteerTabActivity offline = Ui.whileServerDown(() -> {
			// With the server stopped, the first load fails with the error toast; whileServerDown
			// starts the server again once the lambda returns.
			ActivityVolunteerTabActivity opened = Stage.start(ActivityVolunteerTabActivity.class, intent);
			Ui.until(() -> opened.getString(R.string.error_load_data).equals(ShadowToast.getTextOfLatestToast()));
			return opened;
		});
		// Position 0 is the approved list; after the pull it holds the two approved applicants
		// plus the extra row, 3 in all.
		ListView approved = (ListView) offline.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").getView().findViewById(R.id.activityVolunteerList);
		// The pull reloads against the server that is back up.
		Ui.pull(approved);
		Ui.until(() -> approved.getAdapter().getCount() == 3);

		// Leaving the screen while both lists still load: their answers find no screen and are dropped.
		Robolectric.buildActivity(ActivityVolunteerTabActivity.class, intent).setup().pause().stop().destroy();
		// Waits until the pool is empty and the looper has run the answers, so anything they do
		// after the screen is destroyed still happens inside this test.
		Ui.untilTasksDone();
	}

	/** Applying to an activity that asks for money opens its order; the payment stand-in answers unpaid. */
	@Test
	public void payTheOrderOfAnApplication() throws Exception {
		Session.signIn();
		String host = Stage.token();
		// prepayFee=10 is what the confirm dialog and the order later show as 10 and 捐赠10元.
		long id = Stage.activity(host, Stage.group(host, "爱心社" + System.nanoTime()), "义卖会",
				"&activity.needPrepay=Y&activity.prepayMethod=2&activity.prepayFee=10");
		// A second signIn makes the app act as a new user, so the application comes from someone
		// other than the host whose token was kept.
		Session.signIn();

		ActivityDetailActivity detail = openDetail(id);
		detail.findViewById(R.id.activityDetailBtnApply).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("捐赠10元"));
		// After the neutral button, the detail starts the order screen.
		confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Ui.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The orderId extra is read from the started intent before Stage.next takes that activity.
		long orderId = shadowOf(detail).peekNextStartedActivity().getLongExtra("orderId", 0);
		ShowOrdersActivity orders = Stage.next(detail, ShowOrdersActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.orderDetailListView);
		// Both order rows must be laid out; row 1 holds the gateway entry clicked below.
		Ui.until(() -> list.getChildCount() == 2);
		List<String> texts = Ui.texts(list, new ArrayList<String>());
		assertTrue(texts.toString(), texts.contains("义卖会") && texts.contains("捐赠10元") && texts.contains("10")
				&& texts.contains("支付宝"));

		// The gateway answers with a cancelled payment, reported as a toast.
		list.getChildAt(1).findViewById(R.id.gatewayDetailInfo).performClick();
		Ui.until(() -> "用户中途取消支付操作".equals(ShadowToast.getTextOfLatestToast()));
		// The order stays unpaid, and the application does not count: totalCount is 0.
		assertEquals(false, Stage.record("orders", orderId).get("paid"));
		assertTrue(Stage.call("GET", "web_activity_applys", null, "activityId=" + id, host)[1].contains("\"totalCount\":0"));
	}

	/** My published and joined activities; I cancel the one I published. */
	@Test
	public void myActivitiesAndCancelOneIPublished() throws Exception {
		// Another user hosts 夜跑 in a group named with its id, so the signed-in user has one
		// published and one joined activity.
		String[] other = Stage.user();
		long joined = Stage.activity(other[0], Stage.group(other[0], "跑团" + other[1]), "夜跑", "");
		Session.signIn();
		long published = Stage.activity(Stage.token(), Stage.group(Stage.token(), "茶社" + System.nanoTime()), "品茶会", "");
		Stage.assertOk(Stage.call("POST", "web_activity_applys", null, "activityId=" + joined, Stage.token()));

		MyActivityActivity mine = Stage.start(MyActivityActivity.class, new Intent(Stage.app(), MyActivityActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.listView);
		// row searches only the list's laid-out children, so both activities must be on screen.
		Ui.until(() -> row(list, "品茶会") != null && row(list, "夜跑") != null);
		assertTrue(Ui.texts(row(list, "品茶会"), new ArrayList<String>()).contains(mine.getString(R.string.my_publish_event)));
		assertTrue(Ui.texts(row(list, "夜跑"), new ArrayList<String>()).contains(mine.getString(R.string.my_join_event)));

		// The more button of the published row opens a popup window.
		row(list, "品茶会").findViewById(R.id.myActivityListBtnMore).performClick();
		PopupWindow menu = shadowOf(Stage.app()).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(R.id.popup_list);
		// Item 0 of that popup is the cancel action; the row then leaves the list while 夜跑 stays.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		Ui.until(() -> row(list, "品茶会") == null);
		assertEquals("取消活动成功", ShadowToast.getTextOfLatestToast());
		assertTrue(row(list, "夜跑") != null);
		// The cancelled activity is gone from the server too: index 0 of the answer is the HTTP
		// status, 404.
		assertEquals("404", Stage.call("GET", "web_activity_detail", String.valueOf(published), null, Stage.token())[0]);
	}

	/** From my activities, a DONATE activity's applicants open in DONATE mode (approve by scan). */
	@Test
	public void myDonateActivityOpensItsApplicantsInDonateMode() throws Exception {
		Session.signIn();
		long groupId = Stage.group(Stage.token(), "公益商家" + System.nanoTime());
		// Marks the group's record DONATE before the activity is created in it.
		Stage.record("groups", groupId).put("activityType", "DONATE");
		Stage.activity(Stage.token(), groupId, "公益咖啡", "&activity.needPrepay=Y&activity.prepayFee=5");
		// The groups are synced before the screen that lists them opens.
		Stage.syncGroups();

		MyActivityActivity mine = Stage.start(MyActivityActivity.class, new Intent(Stage.app(), MyActivityActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.listView);
		Ui.until(() -> row(list, "公益咖啡") != null);
		row(list, "公益咖啡").findViewById(R.id.activityViewApplyUser).performClick();
		ActivityVolunteerTabActivity tab = Stage.next(mine, ActivityVolunteerTabActivity.class);
		View pending = tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView();
		ListView applicants = (ListView) pending.findViewById(R.id.activityVolunteerList);
		// Two rows are awaited; the first row's approveDonateButton must be visible.
		Ui.until(() -> applicants.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, applicants.getChildAt(0).findViewById(R.id.approveDonateButton).getVisibility());
	}

	/** Forward an activity to two contacts from the share board; they get the notice over chat. */
	@Test
	public void forwardAnActivityToContacts() throws Exception {
		// Only the activity id at index 1 is needed; the host's token is dropped.
		long id = Long.parseLong(Stage.hostedActivity("外拍活动", "")[1]);
		String[] b = Stage.user(), c = Stage.user();
		Session.signIn();

		ActivityDetailActivity detail = openDetail(id);
		detail.findViewById(R.id.activityDetailBtnForward).performClick();
		// Item 0 of the share board opens the forward screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TransferActivity transfer = Stage.next(detail, TransferActivity.class);
		assertEquals("外拍活动", ((TextView) transfer.findViewById(R.id.transferEventSubject)).getText().toString());
		transfer.findViewById(R.id.transferSelectContectBtn).performClick();
		// The contact picker is not run: its result is delivered straight away with the two users'
		// ids as idList and their names.
		Intent pick = shadowOf(transfer).getNextStartedActivityForResult().intent;
		shadowOf(transfer).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra("idList", new ArrayList<String>(java.util.Arrays.asList(b[1], c[1])))
				.putExtra("contacterNames", "B, C"));
		((EditText) transfer.findViewById(R.id.sendContent)).setText("一起去拍照吧");

		List<String> inbox = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// Listening as the second contact alone is enough to see the notice delivered.
		org.jivesoftware.smack.tcp.XMPPTCPConnection chat = Stage.chat(Long.parseLong(c[1]), inbox);
		try {
			transfer.findViewById(R.id.confirmTransferBtn).performClick();
			Ui.until(transfer::isFinishing);
			assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
			// The notice is matched by its ending only, the forward text after 向你推荐活动：.
			Ui.until(() -> inbox.stream().anyMatch(m -> m.endsWith("向你推荐活动：一起去拍照吧")));
		} finally {
			// Disconnects even if a wait fails.
			chat.disconnect();
		}
	}

	/** The shown row of the list that shows the text. */
	static View row(ListView list, String text) {
		// ListView children are only the rows laid out on screen, so a row scrolled out of view is
		// not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Ui.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// null means no laid-out row shows the text, which the tests use to see a row removed.
		return null;
	}

	/**
	 * The intent carries only activityId; the detail loads everything else itself.
	 */
	static ActivityDetailActivity openDetail(long id) {
		Intent intent = new Intent(Stage.app(), ActivityDetailActivity.class).putExtra("activityId", id);
		ActivityDetailActivity detail = Stage.start(ActivityDetailActivity.class, intent);
		// Two waits: first for the progress bar to be gone, then for the subject view to be in the
		// hierarchy.
		Ui.until(() -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		Ui.until(() -> detail.findViewById(R.id.activitySubject) != null);
		// Stage.later runs before the detail is handed back to the caller.
		Stage.later();
		return detail;
	}
}
