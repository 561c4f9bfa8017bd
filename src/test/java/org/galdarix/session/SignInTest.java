package org.galdarix.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.FrameActivity;
import org.galdarix.activitys.LoginActivity;
import org.galdarix.activitys.WelcomeActivity;
import org.galdarix.common.util.SharePreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** J2 auto-login, J3 log in (with the account history), J6 main screen and XMPP, J7 log out, J8 conflict. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** J3: the start button opens the login screen; a wrong password is refused, the right one signs in. */
	@Test
	public void logInFromTheStartScreenAndPickTheAccountFromHistory() throws Exception {
		Backend.start();
		String mobile = Session.newMobile();
		Session.register(mobile, "secret1");
		Session.forgetEarlierTests();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class))
				.setup().get();
		View start = welcome.findViewById(R.id.start_btn);
		Ui.until(() -> start.getVisibility() == View.VISIBLE);
		start.performClick();
		Intent toLogin = shadowOf(welcome).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.login_accounts, mobile);
		type(login, R.id.login_password, "wrong1");
		login.findViewById(R.id.login_btn).performClick();
		Ui.until(() -> "用户名或密码错误".equals(dialogMessage()));

		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_btn).performClick();
		Ui.until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		SharePreferenceUtil sp = SharePreferenceUtil.getInstance(app);
		assertTrue(sp.getUserToken() != null);
		shadowOf(welcome).receiveResult(toLogin, Activity.RESULT_OK, null);
		started(welcome, FrameActivity.class);

		// The next login offers the account in its history drop-down, which fills both fields.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View history = again.findViewById(R.id.loginHistoryBtn);
		assertEquals(View.VISIBLE, history.getVisibility());
		history.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.popup_list);
		Ui.until(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(mobile, ((EditText) again.findViewById(R.id.login_accounts)).getText().toString());
		assertEquals("secret1", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
	}

	/** Waits until the activity starts one of the given class; returns that intent. */
	static Intent started(Activity a, Class<?> cls) {
		Intent[] found = new Intent[1];
		Ui.until(() -> {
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
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
