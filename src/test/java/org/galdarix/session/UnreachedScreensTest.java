/*
 * Opens screens that no navigation in the app leads to, building each directly from an intent, and
 * checks what their buttons do: mail validation with a skip to the register button, a logout
 * screen, and the donate info screen's cancel. The type, started and dialogMessage helpers come
 * from SignInTest.
 */
package org.galdarix.session;

import static org.galdarix.session.SignInTest.dialogMessage;
import static org.galdarix.session.SignInTest.started;
import static org.galdarix.session.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.FrameActivity;
import org.galdarix.activitys.LoginActivity;
import org.galdarix.activitys.MailValidateActivity;
import org.galdarix.activitys.MainActivity;
import org.galdarix.activitys.MainLogoutActivity;
import org.galdarix.activitys.UserRegisterActivity;
import org.galdarix.activitys.group.DonateInfoActivity;
import org.galdarix.common.util.SharePreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The declared screens nothing in the app opens, each opened by its intent. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {

	/**
	 * Robolectric's application, used for intents and the preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** MailValidateActivity checks the address and shows the tip; skip leads to MainActivity, whose button registers. */
	@Test
	public void mailValidationThenTheRegisterButton() {
		MailValidateActivity mail = Robolectric.buildActivity(MailValidateActivity.class).setup().get();
		// An address without a domain suffix is refused with a toast; one with .org is accepted
		// and, once the reply arrives, confirmed in a dialog.
		type(mail, R.id.mailValidateMail, "lin@example");
		mail.findViewById(R.id.mailValidateSendMail).performClick();
		assertEquals("请输入有效的邮箱", ShadowToast.getTextOfLatestToast());
		type(mail, R.id.mailValidateMail, "lin@example.org");
		mail.findViewById(R.id.mailValidateSendMail).performClick();
		Ui.until(() -> "您的邮件已发到验证邮箱,您可以通过手机或电脑登录您的邮箱激活验证。".equals(dialogMessage()));

		mail.findViewById(R.id.mailValidateSkip).performClick();
		// The main screen is built from the intent that started captured after skip.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(mail, MainActivity.class)).setup().get();
		main.findViewById(R.id.userRegesiterBtn).performClick();
		started(main, UserRegisterActivity.class);
	}

	/** MainLogoutActivity's logout forgets the token and opens the login screen; its page button opens the main screen. */
	@Test
	public void developerScreenLogsOut() throws Exception {
		// Signing in first leaves a token, so the check that logout clears it means something.
		Session.signIn();
		MainLogoutActivity screen = Robolectric.buildActivity(MainLogoutActivity.class).setup().get();
		// The page button opens FrameActivity before the logout is tried.
		screen.findViewById(R.id.test_main_page).performClick();
		started(screen, FrameActivity.class);
		screen.findViewById(R.id.tab1_logout_btn).performClick();
		started(screen, LoginActivity.class);
		assertEquals(null, SharePreferenceUtil.getInstance(app).getUserToken());
		assertTrue(screen.isFinishing());
	}

	/** group/DonateInfoActivity closes with its cancel button. */
	@Test
	public void donateInfoCloses() {
		// The activity is built from an explicit intent to itself; cancel must finish it.
		DonateInfoActivity info = Robolectric.buildActivity(DonateInfoActivity.class, new Intent(app, DonateInfoActivity.class))
				.setup().get();
		info.findViewById(R.id.cancel_btn).performClick();
		assertTrue(info.isFinishing());
	}
}
