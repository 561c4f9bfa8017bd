/*
 * Drives the sign-in flows end to end under Robolectric against a running backend: logging in from
 * the welcome screen, auto-login from a saved token that syncs contacts and the blacklist, the
 * main tab screen's chat login and logout, and a second XMPP client logging in to the same
 * account. Every test first sets up an account through Session, so the screens find it in the
 * shared preferences. The shared helpers split the work. http calls the backend with a userToken
 * cookie, resolving paths from the app's string resources. started waits for an activity of a
 * given class while moving the main looper's clock. bindRemoteService gives the service's binder
 * to Robolectric so the app's bindService gets it. listening tells whether the chat service's
 * connectivity receiver is registered.
 */
package org.galdarix.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.FrameActivity;
import org.galdarix.activitys.HelpDetailActivity;
import org.galdarix.activitys.LoginActivity;
import org.galdarix.activitys.TabMyActivity;
import org.galdarix.activitys.WelcomeActivity;
import org.galdarix.activitys.XmppConflictDialogActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.manager.ContactManager;
import org.galdarix.services.RemoteService;
import org.galdarix.services.XmppManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import backend.Backend;

/** Auto-login, log in (with the account history), main screen and XMPP, log out, conflict. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Robolectric's application; the shadows, preferences and resource lookups in every test go
	 * through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The start button opens the login screen; a wrong password is refused, the right one signs in. */
	@Test
	public void logInFromTheStartScreenAndPickTheAccountFromHistory() throws Exception {
		// The backend must be up before Session.register creates the account this test logs in
		// with.
		Backend.start();
		String mobile = Session.newMobile();
		Session.register(mobile, "secret1");
		Session.forgetEarlierTests();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class))
				.setup().get();
		View start = welcome.findViewById(R.id.start_btn);
		// The click is made only once the button is visible, so it is not lost on a button the
		// screen has not shown yet.
		Ui.until(() -> start.getVisibility() == View.VISIBLE);
		start.performClick();
		// The welcome screen starts login for a result; the intent is kept so the same request can
		// be answered later with receiveResult.
		Intent toLogin = shadowOf(welcome).getNextStartedActivityForResult().intent;
		// Robolectric launches nothing by itself, so the login screen is built from the captured
		// intent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.login_accounts, mobile);
		type(login, R.id.login_password, "wrong1");
		login.findViewById(R.id.login_btn).performClick();
		// The refusal comes back from the backend asynchronously as an alert dialog message, so
		// the test polls for it instead of asserting at once.
		Ui.until(() -> "用户名或密码错误".equals(dialogMessage()));

		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		// A successful login finishes the screen with RESULT_OK and leaves a token in the
		// preferences, which the next two assertions check.
		Ui.until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		SharePreferenceUtil sp = SharePreferenceUtil.getInstance(app);
		assertTrue(sp.getUserToken() != null);
		// Feeding RESULT_OK back to the welcome screen plays the system's part; only then does it
		// open FrameActivity.
		shadowOf(welcome).receiveResult(toLogin, Activity.RESULT_OK, null);
		started(welcome, FrameActivity.class);

		// The next login offers the account in its history drop-down, which fills both fields.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View history = again.findViewById(R.id.loginHistoryBtn);
		assertEquals(View.VISIBLE, history.getVisibility());
		history.performClick();
		// The drop-down is a PopupWindow, so it is read from the application's shadow rather than
		// from the activity.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.popup_list);
		Ui.until(() -> list.getChildCount() > 0);
		// Row 0 is the one account this test saved; choosing it must fill both the account and the
		// password fields.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(mobile, ((EditText) again.findViewById(R.id.login_accounts)).getText().toString());
		assertEquals("secret1", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
	}

	/** A saved token signs in by itself, brings the contacts and the blacklist, then follows the link. */
	@Test
	public void autoLoginSyncsContactsAndBlacklistThenFollowsTheLink() throws Exception {
		// signIn returns the user and leaves that user's token in the preferences, which is read
		// on the next line.
		UserInfo me = Session.signIn();
		String myToken = SharePreferenceUtil.getInstance(app).getUserToken();
		long[] friends = new long[2];
		// Two friends, each registered fresh; for each one the contact is posted from the friend's
		// token and from mine, so the relation exists in both directions.
		for (int i = 0; i < 2; i++) {
			String token = Session.register(Session.newMobile(), "secret1");
			friends[i] = idOf(token);
			http(token, "contactsUrl", "POST", "targetId=" + me.getId());
			http(myToken, "contactsUrl", "POST", "targetId=" + friends[i]);
		}
		// A third account is blacklisted with targetType 0, the same type later read back through
		// exist and listByTargetType.
		long blocked = idOf(Session.register(Session.newMobile(), "secret1"));
		http(myToken, "web_blacklist_add", "POST", "targetId=" + blocked + "&targetType=0");
		// Clearing everything but the token forces the welcome screen to sign in from the token
		// alone and fetch the user id, contacts and blacklist from the backend.
		SharePreferenceUtil.getInstance(app).removeAll();
		SharePreferenceUtil.getInstance(app).setUserToken(myToken);

		// After the auto-login the welcome screen forwards the link's query as extras; the
		// assertions expect helpId read as the long 45, from as web, and a web.forward flag.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("galdarix://open/help?helpId=45L&from=web"));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
		// started moves the looper clock in 100 ms steps, which the delayed auto-login needs
		// before it forwards anything.
		Intent forward = started(welcome, HelpDetailActivity.class);
		assertEquals(45L, forward.getLongExtra("helpId", 0));
		assertEquals("web", forward.getStringExtra("from"));
		assertTrue(forward.getBooleanExtra("web.forward", false));
		// The user id comes back from the backend, since removeAll had cleared it.
		assertEquals(me.getId(), SharePreferenceUtil.getInstance(app).getUserId());
		List<Long> contacts = new ArrayList<Long>();
		// The contact sync runs in the background, so the test waits for both friends before
		// reading the list.
		Ui.until(() -> ContactManager.getInstance(app).list().size() == 2);
		for (UserInfo u : ContactManager.getInstance(app).list()) {
			contacts.add(u.getId());
		}
		// Sorting drops the manager's order; the expected list is in registration order, so this
		// matches only if ids grow as accounts are registered.
		Collections.sort(contacts);
		assertEquals(Arrays.asList(friends[0], friends[1]), contacts);
		Ui.until(() -> BlacklistManager.getInstance(app).exist(blocked, 0));
		assertEquals(Arrays.asList(blocked), BlacklistManager.getInstance(app).listByTargetType(0));
	}

	/** The main screen holds the five tabs and logs in to chat; the tab menu's logout signs out. */
	@Test
	public void mainScreenLogsInToChatAndLogoutSignsOut() throws Exception {
		UserInfo me = Session.signIn();
		// The service is bound before FrameActivity is built so that the app's own bindService
		// calls receive this binder.
		XmppManager xmpp = bindRemoteService();
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, new Intent(app, FrameActivity.class)).setup().get();
		// Robolectric's TabHost keeps the tab specs and starts no child activity: the test starts the shown one.
		ShadowTabHost tabs = shadowOf(frame.getTabHost());
		List<String> classes = new ArrayList<String>();
		// Each tab tag must map to its activity, compared by short class name relative to the
		// package.
		for (String tag : new String[] { "home", "find", "group", "message", "person" }) {
			classes.add(shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent().getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList(".activitys.TabHomeActivity", ".activitys.TabDiscoveryActivity",
				".activitys.TabGroupActivity", ".activitys.message.TabMessageActivity", ".activitys.TabMyActivity"), classes);
		assertEquals("home", frame.getTabHost().getCurrentTabTag());
		// Every tab label must fit on a single line.
		for (int id : new int[] { R.id.frame_tab_home_btn, R.id.frame_tab_find_btn, R.id.frame_tab_group_btn,
				R.id.frame_tab_message_btn, R.id.frame_tab_person_btn }) {
			assertEquals(1, ((TextView) frame.findViewById(id)).getLineCount());
		}
		((RadioButton) frame.findViewById(R.id.frame_tab_person_btn)).setChecked(true);
		// Checking the radio button switches the tab through the frame's own listener.
		assertEquals("person", frame.getTabHost().getCurrentTabTag());
		Intent shown = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
		// The tab's activity is built from the spec's intent, since ShadowTabHost starts no child
		// activity.
		Activity tab = Robolectric.buildActivity(TabMyActivity.class, shown).setup().get();
		// The chat service registers its connectivity receiver once logged in, so the wait marks
		// the end of the chat login.
		Ui.until(() -> listening("android.net.conn.CONNECTIVITY_CHANGE"));
		assertTrue(xmpp.getXMPPConnection().isAuthenticated());
		// The XMPP user is "user-" plus the account id; everything from the first @ on, domain and
		// resource, is stripped.
		assertEquals("user-" + me.getId(), xmpp.getXMPPConnection().getUser().replaceFirst("@.*", ""));

		// Menu item 1 is the logout; the checks below show what it undoes.
		shadowOf(tab).clickMenuItem(1);
		Intent login = started(tab, LoginActivity.class);
		// Logout clears the task and opens login, drops the chat connection, unregisters the
		// receiver, forgets the token and finishes the tab.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(null, xmpp.getXMPPConnection());
		assertFalse(listening("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals(null, SharePreferenceUtil.getInstance(app).getUserToken());
		assertTrue(tab.isFinishing());
	}

	/** A second login of the same account elsewhere closes the app's chat and signs it out. */
	@Test
	public void loginElsewhereSignsTheAppOut() throws Exception {
		UserInfo me = Session.signIn();
		XmppManager xmpp = bindRemoteService();
		// A tab screen with the bound service is enough to start the chat login, as the wait below
		// confirms.
		Robolectric.buildActivity(TabMyActivity.class, new Intent(app, TabMyActivity.class)).setup();
		Ui.until(() -> listening("android.net.conn.CONNECTIVITY_CHANGE"));

		// A second client to the same local server and domain, without TLS.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "galdarix.local");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection elsewhere = new XMPPTCPConnection(config);
		elsewhere.connect();
		// It logs in as the same user with the stored chat password, decrypted, so the server sees
		// two sessions of one account.
		elsewhere.login("user-" + me.getId(), Encrypter.decrypt(SharePreferenceUtil.getInstance(app).getOfPassword()), "Smack");
		try {
			// The service broadcasts the conflict; Robolectric does not deliver to manifest receivers, the test does.
			Intent conflict = new Intent("xmpp.action.conflict");
			// filterEquals compares action, data, type and categories but not extras, so any
			// conflict broadcast matches.
			Ui.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(conflict::filterEquals));
			// Exactly one manifest receiver must handle the conflict; it is created by reflection
			// and called as the system would.
			List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(conflict, 0);
			assertEquals(1, receivers.size());
			((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, conflict);
			// The receiver starts the dialog from the application context, which is why NEW_TASK
			// must be set.
			Intent dialogIntent = started(app, XmppConflictDialogActivity.class);
			assertTrue((dialogIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			ActivityController<XmppConflictDialogActivity> shown = Robolectric
					.buildActivity(XmppConflictDialogActivity.class, dialogIntent).setup();
			XmppConflictDialogActivity dialog = shown.get();
			assertTrue(Ui.texts(dialog.getWindow().getDecorView(), new ArrayList<String>())
					.contains("Your account has signed in on another device. You have been signed out here."));
			// OK signs out and opens login with a cleared task; the assertions below check the
			// same sign-out state as a menu logout.
			dialog.findViewById(R.id.dialogOK).performClick();
			Intent login = started(dialog, LoginActivity.class);
			assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			assertTrue(dialog.isFinishing());
			assertEquals(null, xmpp.getXMPPConnection());
			assertEquals(null, SharePreferenceUtil.getInstance(app).getUserToken());
			assertFalse(listening("android.net.conn.CONNECTIVITY_CHANGE"));
			// the dialog's own stop, after OK, signs out no second time
			shown.pause().stop();
			assertEquals(null, shadowOf(app).getNextStartedActivity());
			// Only the app is signed out; the other client stays authenticated.
			assertTrue(elsewhere.isAuthenticated());
		} finally {
			// Disconnecting in finally keeps the second session from outliving a failed assertion.
			elsewhere.disconnect();
		}
	}

	/** The app's RemoteService, handed to whoever binds it (Robolectric binds nothing by itself). */
	XmppManager bindRemoteService() {
		// The service is created and onBind is called directly; the binder is then registered for
		// the service's ComponentName so later bindService calls get this instance. The cast
		// requires the binder to be an XmppManager.
		Intent intent = new Intent(app, RemoteService.class);
		IBinder binder = Robolectric.buildService(RemoteService.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), binder);
		return (XmppManager) binder;
	}

	/** Whether a receiver for the action is registered (the chat service's listeners, once logged in). */
	boolean listening(String action) {
		// Checks receivers registered at run time on the application, not those declared in the
		// manifest.
		return shadowOf(app).hasReceiverForIntent(new Intent(action));
	}

	/**
	 * The login resource, fetched as the token's user, returns JSON whose user.id is the account
	 * id.
	 */
	static long idOf(String token) throws Exception {
		String body = http(token, "web_login_url", "GET", null);
		return new JSONObject(body).getJSONObject("user").getLong("id");
	}

	/** A call to the backend as the user of the token (form: the query of a GET); returns the body. */
	static String http(String token, String resource, String method, String form) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The resource is a string resource name holding a path; getIdentifier returns 0 when no
		// such name exists, and getString then throws.
		int id = app.getResources().getIdentifier(resource, "string", app.getPackageName());
		boolean get = method.equals("GET");
		// For GET the form becomes the query; otherwise it is sent as a UTF-8 form body. For
		// example, POST contactsUrl with "targetId=7" posts to the host plus that path with the
		// body targetId=7.
		String url = Backend.host() + app.getString(id) + (get && form != null ? "?" + form : "");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// The backend identifies the user by the userToken cookie.
		c.setRequestProperty("Cookie", "userToken=" + token);
		if (form != null && !get) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200 fails the test, with the resource name as the message.
		assertEquals(resource, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the activity (or the application) starts one of the given class; returns that intent. */
	static Intent started(ContextWrapper a, Class<?> cls) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		Ui.until(() -> {
			// Delayed posts (the auto-login waits 100 ms) run only when the looper's clock moves.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Every started intent is drained on each round; a later match replaces an earlier
			// one, and non-matching intents are discarded.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String dialogMessage() {
		// Returns null while no alert dialog has been shown yet.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Sets the text directly, so no key events or input filters are involved.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
