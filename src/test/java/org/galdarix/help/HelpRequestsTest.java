/*
 * Robolectric tests drive the help-request screens against the backend the app talks to. Each test
 * seeds users, helps and offers through Server calls made with other users' tokens, signs a user
 * in with Session, then starts screens, clicks views and polls with Ui.until until the screen
 * shows the backend's answer. Seeding comes before the screen is started, so the screen's first
 * load already sees that data. follow starts the screen a click fired, and back hands its result
 * to the parent. row, menu and replies scroll a list to a row and use settle to wait for any page
 * load the scroll asked for.
 */
package org.galdarix.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.HelpVolunteerManageActivity;
import org.galdarix.activitys.MyAidTabActivity;
import org.galdarix.activitys.MyHelpActivity;
import org.galdarix.activitys.message.TabMessageActivity;
import org.galdarix.activitys.tool.ReplyWindowActivity;
import org.galdarix.aidl.IXmppManager;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.manager.NoticeManager;
import org.galdarix.services.RemoteService;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.service.UserService;
import org.galdarix.activitys.PublishHelpActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.tool.SelectThemeActivity;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpRequestsTest {

	@Test
	public void publishHelpWithTopicFromMyHelps() throws Exception {
		Session.signIn();
		// start builds the activity through create, start and resume, then runs one Ui.until pass
		// before the test touches its views.
		MyHelpActivity myHelps = start(MyHelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyHelpActivity.class));
		myHelps.findViewById(R.id.myHelpAddBtn).performClick();
		PublishHelpActivity publish = follow(myHelps, PublishHelpActivity.class);
		// The location text is filled after the screen opens, so the test waits for it before
		// choosing a topic.
		Ui.until(() -> text(publish, R.id.pubHelpSelectLocation).length() > 0);
		publish.findViewById(R.id.select_theme_btn).performClick();
		SelectThemeActivity theme = follow(publish, SelectThemeActivity.class);
		((EditText) theme.findViewById(R.id.theme_name)).setText("搬家");
		ListView themes = theme.findViewById(R.id.theme_list);
		// the first load lists every topic other tests used; the answer to the typed name puts it first
		Ui.until(() -> themes.getAdapter().getCount() > 0 && "#搬家#".equals(themes.getAdapter().getItem(0)));
		// Clicking position 0 picks the topic that the wait above proved is first, and back
		// delivers the theme screen's result to the publish screen.
		shadowOf(themes).performItemClick(0);
		back(theme, publish);
		((EditText) publish.findViewById(R.id.help_content_text)).append("需要人帮忙搬箱子");
		((EditText) publish.findViewById(R.id.credits)).setText("0");
		// A credits value of 0 is refused with a toast while the screen stays open; only the
		// second submit, with 5, is expected to finish it.
		publish.findViewById(R.id.submit_btn).performClick();
		assertEquals("请输入爱心豆值", ShadowToast.getTextOfLatestToast());
		((EditText) publish.findViewById(R.id.credits)).setText("5");
		publish.findViewById(R.id.submit_btn).performClick();
		// The publish screen finishes itself only after a successful answer, so isFinishing marks
		// the server round trip as done.
		Ui.until(publish::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		back(publish, myHelps);
		// The row shows the topic in its # marks joined to the content, here "#搬家#" followed by
		// "需要人帮忙搬箱子".
		Ui.until(() -> shown(myHelps).contains("#搬家#需要人帮忙搬箱子"));
		assertTrue(shown(myHelps).toString(), shown(myHelps).contains("搬家") && shown(myHelps).contains("5"));
	}

	@Test
	public void viewHelpThenOfferAndWithdrawHelp() throws Exception {
		// The owner publishes a help worth 3 credits, and a second fresh user offers on it through
		// web_aid_intent, so the screen starts with one volunteer.
		String owner = Session.register(Session.newMobile(), "secret1");
		long help = Server.help(owner, "帮我修自行车", 3);
		Server.call(Session.register(Session.newMobile(), "secret1"), "post", "web_aid_intent", 0, "recourseId=" + help);
		// The user signed in here is a third user, distinct from the owner and the first
		// volunteer, so their offer is counted separately.
		Session.signIn();
		HelpDetailActivity detail = start(HelpDetailActivity.class, detailIntent(help));
		Ui.until(() -> shown(detail).contains("帮我修自行车"));
		// later runs the screen's delayed posts, after which the count reads "(1)" and the reward
		// reads "+3".
		later();
		assertTrue(shown(detail).toString(), shown(detail).contains("(1)") && shown(detail).contains("+3"));
		// The same button toggles: the first click offers, moving the count from (1) to (2) and
		// the label to the cancel text; the second click withdraws, back to (1).
		detail.findViewById(R.id.helpDetailBtnApply).performClick();
		Ui.until(() -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("(2)", text(detail, R.id.warmheartedNum));
		assertEquals(detail.getString(R.string.action_cancel_help), text(detail, R.id.helpDetailBtnApplyText));
		detail.findViewById(R.id.helpDetailBtnApply).performClick();
		Ui.until(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("(1)", text(detail, R.id.warmheartedNum));
		// A newly built detail screen reloads from the server, showing the withdrawal was stored
		// and was not only a local view change.
		HelpDetailActivity again = start(HelpDetailActivity.class, detailIntent(help));
		Ui.until(() -> shown(again).contains("帮我修自行车"));
		later();
		assertEquals("(1)", text(again, R.id.warmheartedNum));
		assertEquals(again.getString(R.string.action_help), text(again, R.id.helpDetailBtnApplyText));
	}

	@Test
	public void replyToHelpAndToAReply() throws Exception {
		String owner = Session.register(Session.newMobile(), "secret1");
		long help = Server.help(owner, "谁能借我一把梯子", 2);
		// The owner's UserInfo is kept for its user name, which the reply-to-reply row must show
		// later.
		UserInfo publisher = Session.signIn(owner);
		HelpDetailActivity detail = start(HelpDetailActivity.class, detailIntent(help));
		Ui.until(() -> shown(detail).contains("谁能借我一把梯子"));
		detail.findViewById(R.id.helpDetailBtnMessage).performClick();
		ReplyWindowActivity window = follow(detail, ReplyWindowActivity.class);
		EditText input = window.findViewById(R.id.sendContent);
		input.setText("明天下午可以来拿");
		window.findViewById(R.id.sendBtn).performClick();
		// The reply window finishes itself once the message is posted, so waiting on isFinishing
		// waits for the server.
		Ui.until(window::isFinishing);
		assertEquals("发布留言成功", ShadowToast.getTextOfLatestToast());
		back(window, detail);
		// replies scrolls to position 1, the first row below the help, before reading the texts.
		assertTrue(replies(detail).toString(), replies(detail).contains("明天下午可以来拿"));

		// Signing in as another user, then building a fresh screen, loads the detail and its
		// replies as that visitor.
		UserInfo visitor = Session.signIn();
		HelpDetailActivity seen = start(HelpDetailActivity.class, detailIntent(help));
		Ui.until(() -> replies(seen).contains("明天下午可以来拿"));
		ListView list = seen.findViewById(R.id.helpDetailListView);
		// The adapter position 1 is turned into a child index by subtracting the first visible
		// position (first visible 0 gives child 1); clicking the row opens a popup whose
		// reply_discuss entry clickText presses.
		list.getChildAt(1 - list.getFirstVisiblePosition()).performClick();
		clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				seen.getString(R.string.reply_discuss));
		ReplyWindowActivity answer = follow(seen, ReplyWindowActivity.class);
		((EditText) answer.findViewById(R.id.sendContent)).setText("谢谢，我去拿");
		answer.findViewById(R.id.sendBtn).performClick();
		Ui.until(answer::isFinishing);
		back(answer, seen);
		// The reloaded screen shows the answer as "<visitor>回复<publisher>", and the floating count
		// covers both messages, "(2)".
		HelpDetailActivity reloaded = start(HelpDetailActivity.class, detailIntent(help));
		Ui.until(() -> replies(reloaded).contains("谢谢，我去拿"));
		assertTrue(replies(reloaded).toString(), replies(reloaded).contains(visitor.getUserName() + "回复" + publisher.getUserName()));
		assertEquals("(2)", text(reloaded, R.id.helpDetailFloatReplyNumber));
	}

	@Test
	public void forwardHelpToContactsThroughTheShareBoard() throws Exception {
		String owner = Session.register(Session.newMobile(), "secret1");
		long help = Server.help(owner, "周末需要人照看小狗", 4);
		String mine = Session.register(Session.newMobile(), "secret1");
		String friend1 = Session.register(Session.newMobile(), "secret1");
		String friend2 = Session.register(Session.newMobile(), "secret1");
		// befriend makes each side send a contacts request to the other, so the two become
		// contacts.
		Server.befriend(mine, friend1);
		Server.befriend(mine, friend2);
		Session.signIn(mine);
		// A one-element array lets the callback lambda set a flag, since lambdas may only capture
		// effectively final locals.
		boolean[] synced = new boolean[1];
		// The test waits for loadMyRelation's callback before opening the detail screen, so the
		// contact picker starts after the relation load has finished.
		UserService.getInstance(RuntimeEnvironment.getApplication()).loadMyRelation(RuntimeEnvironment.getApplication(), "user",
				(result, obj) -> synced[0] = true);
		Ui.until(() -> synced[0]);
		HelpDetailActivity detail = start(HelpDetailActivity.class, detailIntent(help));
		Ui.until(() -> shown(detail).contains("周末需要人照看小狗"));
		detail.findViewById(R.id.helpDetailBtnForward).performClick();
		// The forward button shows the share board as an AlertDialog whose item 0 is the app name;
		// clicking it starts SelectContactActivity.
		AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.app_name), board.getListView().getAdapter().getItem(0));
		shadowOf(board).clickOnItem(0);
		SelectContactActivity picker = follow(detail, SelectContactActivity.class);
		// Each contact is shown under the name "user" followed by its server id.
		String name1 = "user" + Server.id(friend1), name2 = "user" + Server.id(friend2);
		Ui.until(() -> shown(picker).contains(name1) && shown(picker).contains(name2));
		ExpandableListView contacts = picker.findViewById(R.id.contact_list_view);
		// Each laid-out child that has a checkbox view gets it clicked; children without one are
		// skipped.
		for (int i = 0; i < contacts.getChildCount(); i++) {
			View box = contacts.getChildAt(i).findViewById(R.id.checkbox);
			if (box != null) {
				box.performClick();
			}
		}
		picker.findViewById(R.id.contactSelectBtn).performClick();
		back(picker, detail);
		// After the picker's result returns, the detail screen forwards the help and toasts; the
		// owner's help list then reports transferCount 1.
		Ui.until(() -> "转发成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Server.get(owner, "web_my_help", "").contains("\"transferCount\":1"));
	}

	@Test
	public void myHelpsShowMoreVolunteersAndCancelOne() throws Exception {
		String owner = Session.register(Session.newMobile(), "secret1");
		long popular = Server.help(owner, "求一起去爬香山", 2);
		// Six extra users each offer on the popular help, giving it six volunteers.
		for (int i = 0; i < 6; i++) {
			Server.call(Session.register(Session.newMobile(), "secret1"), "post", "web_aid_intent", 0, "recourseId=" + popular);
		}
		long quiet = Server.help(owner, "求一本高数教材", 1);
		Session.signIn(owner);
		MyHelpActivity myHelps = start(MyHelpActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyHelpActivity.class));
		ListView list = myHelps.findViewById(R.id.myHelpScrollView);
		// row returns null until the adapter holds an item with that id, so the wait covers both
		// helps being loaded.
		Ui.until(() -> row(list, popular) != null && row(list, quiet) != null);
		View popularRow = row(list, popular);
		assertEquals("(6)", ((android.widget.TextView) popularRow.findViewById(R.id.warmheartedNum)).getText().toString());
		ViewGroup icons = popularRow.findViewById(R.id.myHelpIconGrid);
		// There is one icon per volunteer, six here; clicking the last, index 5, opens the
		// volunteer manager for that help's id.
		assertEquals(6, icons.getChildCount());
		icons.getChildAt(5).performClick();
		Intent manage = shadowOf(myHelps).getNextStartedActivity();
		assertEquals(HelpVolunteerManageActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals(popular, manage.getLongExtra("helpId", 0));

		// The quiet help's more button opens a popup list; item 0 is clicked with a view the
		// adapter builds for it.
		row(list, quiet).findViewById(R.id.myHelpListBtnMore).performClick();
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_list);
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		Ui.until(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		// The status view is looked up on the row found again after the list reloads, and it reads
		// the help_end text.
		Ui.until(() -> row(list, quiet).findViewById(R.id.myHelpListStatus) != null);
		assertEquals(myHelps.getString(R.string.help_end), ((android.widget.TextView) row(list, quiet)
				.findViewById(R.id.myHelpListStatus)).getText().toString());
	}

	@Test
	public void helpsIOfferedPendingAndAccepted() throws Exception {
		String owner = Session.register(Session.newMobile(), "secret1");
		long first = Server.help(owner, "求帮忙取快递", 2);
		long second = Server.help(owner, "求帮忙遛狗", 3);
		long third = Server.help(owner, "求帮忙修电脑", 6);
		String mine = Session.register(Session.newMobile(), "secret1");
		// The same user offers on all three helps, and the owner then accepts that user on the
		// third only, passing the volunteer's id as the path id.
		for (long help : new long[] { first, second, third }) {
			Server.call(mine, "post", "web_aid_intent", 0, "recourseId=" + help);
		}
		Server.call(owner, "put", "web_aid_operation", Server.id(mine), "recourseId=" + third);
		Session.signIn(mine);
		MyAidTabActivity tabs = start(MyAidTabActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAidTabActivity.class));
		later();
		// Page 0 lists pending offers and page 1 accepted ones; page finds each through its
		// fragment's pager tag.
		View pending = page(tabs, 0), done = page(tabs, 1);
		Ui.until(() -> Ui.texts(pending, new ArrayList<String>()).contains("求帮忙遛狗"));
		List<String> offered = Ui.texts(pending, new ArrayList<String>());
		assertTrue(offered.toString(), offered.contains("求帮忙取快递") && !offered.contains("求帮忙修电脑"));
		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
		Ui.until(() -> Ui.texts(done, new ArrayList<String>()).contains("求帮忙修电脑"));
		List<String> accepted = Ui.texts(done, new ArrayList<String>());
		assertTrue(accepted.toString(), accepted.contains("+6" + tabs.getString(R.string.credits))
				&& !accepted.contains("求帮忙遛狗"));
	}

	@Test
	public void manageVolunteersAcceptAndGiveCredits() throws Exception {
		String owner = Session.register(Session.newMobile(), "secret1");
		long help = Server.help(owner, "求人帮忙装书架", 7);
		String first = Session.register(Session.newMobile(), "secret1");
		String second = Session.register(Session.newMobile(), "secret1");
		Server.call(first, "post", "web_aid_intent", 0, "recourseId=" + help);
		Server.call(second, "post", "web_aid_intent", 0, "recourseId=" + help);
		String firstName = "user" + Server.id(first), secondName = "user" + Server.id(second);
		Session.signIn(owner);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpVolunteerManageActivity.class);
		// helpId goes in as a Long object, as detailIntent does, and isPublishUser marks the
		// signed-in owner as publisher.
		intent.putExtra("helpId", Long.valueOf(help));
		intent.putExtra("isHelpEnd", false);
		intent.putExtra("isPublishUser", true);
		HelpVolunteerManageActivity manage = start(HelpVolunteerManageActivity.class, intent);
		ListView list = manage.findViewById(R.id.listView);
		// The list reaches three adapter rows, and both volunteer names are shown, before any menu
		// is used.
		Ui.until(() -> list.getCount() == 3 && shown(manage).contains(firstName) && shown(manage).contains(secondName));

		// Accepting the volunteer at position 0 is meant to remove the accept option from the
		// other volunteer's menu once the list reloads.
		menu(list, 0).findViewById(R.id.volunteerMenuAcceptHelp).performClick();
		Ui.until(() -> "接受成功".equals(ShadowToast.getTextOfLatestToast()));
		// once the list has reloaded, the other volunteer's menu no longer offers accepting
		Ui.until(() -> {
			// Each poll opens the position 1 menu again, so the menu that passes the check is the
			// latest popup, which the next steps read.
			View reopened = menu(list, 1);
			if (reopened.findViewById(R.id.volunteerMenuAcceptHelp).getVisibility() == View.GONE) {
				return true;
			}
			reopened.performClick();
			return false;
		});
		View secondMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		secondMenu.findViewById(R.id.volunteerMenuViewUser).performClick();
		assertEquals(ViewUserActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
		// Giving credits to the accepted volunteer raises their freeCredits to 107 and settles the
		// help, as the two server reads check.
		menu(list, 0).findViewById(R.id.volunteerMenuGiveCredits).performClick();
		Ui.until(() -> "给予积分成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Server.get(first, "getUserInfoUrl", "").contains("\"freeCredits\":107"));
		assertTrue(Server.get(owner, "web_my_help", "").contains("\"status\":\"SETTLE\""));
	}

	/** Opens the menu of a volunteer's row; returns the menu. */
	static View menu(ListView list, int position) {
		// setSelection scrolls the row into the laid-out children, and settle waits for a page
		// load the scroll may start; the child index is the position minus the first visible one.
		list.setSelection(position);
		settle(list);
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.helpVolunteerItemViewMenu).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void answerTheHelperGaveUpNotice() throws Exception {
		String owner = Session.register(Session.newMobile(), "secret1");
		long help = Server.help(owner, "求人周六帮忙搬家", 8);
		String helper = Session.register(Session.newMobile(), "secret1");
		Server.call(helper, "post", "web_aid_intent", 0, "recourseId=" + help);
		// The owner accepts the helper, so the helper has an accepted offer to give up.
		Server.call(owner, "put", "web_aid_operation", Server.id(helper), "recourseId=" + help);
		UserInfo me = Session.signIn(owner);
		// The service is bound in-process; the owner logs in over the messaging connection with
		// the decrypted saved password so the give-up notice can reach the owner.
		RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
		IXmppManager xmpp = IXmppManager.Stub.asInterface(service.onBind(new Intent()));
		xmpp.createConnection();
		xmpp.connect();
		assertTrue(xmpp.login(me.getId(), Encrypter.decrypt(SharePreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
				.getOfPassword())));
		try {
			// The helper withdraws with a tunnelled DELETE whose path id is the help id.
			Server.call(helper, "delete", "web_aid_operation", help, "");
			NoticeManager notices = NoticeManager.getInstance(RuntimeEnvironment.getApplication());
			Ui.until(() -> !notices.listRecentNotice().isEmpty());
			TabMessageActivity messages = start(TabMessageActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), TabMessageActivity.class));
			String gaveUp = "user" + Server.id(helper) + " 放弃了对你的帮助";
			Ui.until(() -> shown(messages).contains(gaveUp));
			ListView list = messages.findViewById(R.id.sysMessageContainer);
			// Tapping the first system message opens a dialog whose message is the give-up text.
			list.performItemClick(list.getChildAt(0), 0, 0);
			AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(gaveUp, shadowOf(answer).getMessage().toString());
			// The neutral button replaces the dialog with another, and the wait sees the latest
			// dialog change; pressing positive there with an empty reason gives the reason toast.
			answer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Ui.until(() -> ShadowAlertDialog.getLatestAlertDialog() != answer);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Ui.until(() -> true);
			assertEquals("请输入投诉原因！", ShadowToast.getTextOfLatestToast());
			// Reopening and pressing negative confirms; the help goes back to NEW with no offers.
			list.performItemClick(list.getChildAt(0), 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Ui.until(() -> "确认成功！".equals(ShadowToast.getTextOfLatestToast()));
			String mine = Server.get(owner, "web_my_help", "");
			assertTrue(mine, mine.contains("\"status\":\"NEW\"") && mine.contains("\"aidIntentCount\":0"));
		} finally {
			// The connection is closed in finally, so it also ends when an assertion fails.
			xmpp.disconnect();
		}
	}

	/** The row of an item of a list, scrolled to as the user would; null while the list lacks it. */
	static View row(ListView list, long id) {
		// Scans adapter positions for the item id and scrolls to the first match before returning
		// its laid-out child.
		for (int p = 0; p < list.getCount(); p++) {
			if (list.getItemIdAtPosition(p) == id) {
				list.setSelection(p);
				settle(list);
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		}
		return null;
	}

	static Intent detailIntent(long help) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpDetailActivity.class);
		intent.putExtra("helpId", Long.valueOf(help));
		return intent;
	}

	/** The view of a page of the tabs, by its position (the pager adapter's fragment tag). */
	static View page(MyAidTabActivity tabs, int position) {
		// The tag has the form "android:switcher:" + pager view id + ":" + position, the one
		// FragmentPagerAdapter gives its fragments; a page not yet created makes this throw.
		return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position)
				.getView();
	}

	/** Runs what the screens post with a delay. */
	static void later() {
		// Advances the main looper clock by one second, running each task posted with a delay up
		// to that.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** The rows below the help, scrolled to as the user would. */
	static List<String> replies(Activity a) {
		ListView list = a.findViewById(R.id.helpDetailListView);
		list.setSelection(1);
		settle(list);
		return Ui.texts(list, new ArrayList<String>());
	}

	/** Lays the list out after a scroll and waits for the next page the scroll may have asked for. */
	static void settle(ListView list) {
		// Lists whose adapter is not a SupportPullToLoadAdapter pass at once.
		Ui.until(() -> !(list.getAdapter() instanceof SupportPullToLoadAdapter)
				|| !((SupportPullToLoadAdapter) list.getAdapter()).isLoadingMore());
	}

	static List<String> shown(Activity a) {
		return Ui.texts(a.getWindow().getDecorView(), new ArrayList<String>());
	}

	static void clickText(View root, String text) {
		// Every matching TextView in the tree is clicked, not just the first, and matching needs
		// the exact whole text.
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				clickText(((android.view.ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		Ui.until(() -> true);
		return a;
	}

	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// peek leaves the intent queued, so back can later take the same intent from the parent
		// with getNextStartedActivity.
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	static void back(Activity child, Activity parent) {
		Intent request = shadowOf(parent).getNextStartedActivity();
		// The intent that started the child is passed back as the request, so the parent gets
		// onActivityResult with the child's result code and data.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Ui.until(() -> true);
	}
}
