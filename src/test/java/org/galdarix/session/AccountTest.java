/*
 * Drives the account screens under Robolectric: registering, completing the profile afterwards,
 * and resetting a password. Each result is checked against the backend with the http, started and
 * type helpers from SignInTest. Screens are chained: the intent that started() returns for a
 * screen class is used to build that screen, and type() fills its fields. The signed-in user and
 * token are read back from SharePreferenceUtil, and http() with that token confirms what the
 * server stored.
 */
package org.galdarix.session;

import static org.galdarix.session.SignInTest.http;
import static org.galdarix.session.SignInTest.started;
import static org.galdarix.session.SignInTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.galdarix.R;
import org.galdarix.Session;
import org.galdarix.Ui;
import org.galdarix.activitys.LoginActivity;
import org.galdarix.activitys.UserInfoImproveActivity;
import org.galdarix.activitys.UserRegisterActivity;
import org.galdarix.activitys.ViewUserTermActivity;
import org.galdarix.activitys.WelcomeActivity;
import org.galdarix.activitys.setting.ForgetPwdActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.SessionApi;

/** Register with the SMS code (and the terms), complete the profile, reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The application context, used for SharePreferenceUtil and resource lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** From the login screen, a new mobile gets its SMS code and registers; a taken mobile is refused. */
	@Test
	public void registerWithMobileAndSmsCode() throws Exception {
		Backend.start();
		Session.signIn();
		// Signing in stores a current user whose mobile is already registered, so it serves as the
		// taken mobile.
		String taken = SharePreferenceUtil.getInstance(app).getCurrentUser().getMobile();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.userRegesiterBtn).performClick();
		UserRegisterActivity register = Robolectric
				.buildActivity(UserRegisterActivity.class, started(login, UserRegisterActivity.class)).setup().get();
		TextView getCode = register.findViewById(R.id.userRegisterGetPhoneCode);

		type(register, R.id.userRegisterMobilePhone, taken);
		getCode.performClick();
		Ui.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("该手机号已注册"));
		// After the refusal the code button stays clickable, so no countdown has begun.
		assertTrue(getCode.isClickable());

		String mobile = Session.newMobile();
		type(register, R.id.userRegisterMobilePhone, mobile);
		getCode.performClick();
		Ui.until(() -> "验证码将通过短信发送至您手机,请查收".equals(ShadowToast.getTextOfLatestToast()));
		// A sent code starts the 60-second countdown text on the button.
		assertEquals("60秒后重新获取", getCode.getText().toString());
		// The SMS code is read from the backend side.
		type(register, R.id.userRegisterPhoneCode, SessionApi.smsCodeOf(mobile));
		type(register, R.id.userRegisterPwd, "secret1");
		type(register, R.id.userRegisterPwd2, "secret2");
		register.findViewById(R.id.userRegisterSubmit).performClick();
		// The mismatch is caught before any request, so the toast is checked at once.
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());

		register.findViewById(R.id.register_notice).performClick();
		ViewUserTermActivity terms = Robolectric
				.buildActivity(ViewUserTermActivity.class, started(register, ViewUserTermActivity.class)).setup().get();
		// The terms text is looked for among all the texts under the window's root view.
		assertTrue(Ui.texts(terms.getWindow().getDecorView(), new ArrayList<String>()).toString().contains("Terms of use"));
		terms.findViewById(R.id.cancel_btn).performClick();
		assertTrue(terms.isFinishing());

		// With matching passwords the submit goes through and the improve screen is started.
		type(register, R.id.userRegisterPwd2, "secret1");
		register.findViewById(R.id.userRegisterSubmit).performClick();
		Intent improve = started(register, UserInfoImproveActivity.class);
		assertEquals("用户注册成功", ShadowToast.getTextOfLatestToast());
		// The stored token now belongs to the new user, so asking the login endpoint with it
		// returns the new mobile.
		JSONObject me = new JSONObject(http(SharePreferenceUtil.getInstance(app).getUserToken(), "web_login_url", "GET", null))
				.getJSONObject("user");
		assertEquals(mobile, me.getString("mobile"));
		// The improve screen gets the server's userName as its nickname extra.
		assertEquals(me.getString("userName"), improve.getStringExtra("nickname"));
	}

	/** Nickname, job, sex, birthday and a portrait go to the server; an empty nickname is refused first. */
	@Test
	public void completeTheProfileWithAPortrait() throws Exception {
		Session.signIn();
		String token = SharePreferenceUtil.getInstance(app).getUserToken();
		Intent intent = new Intent(app, UserInfoImproveActivity.class).putExtra("nickname", "user9");
		UserInfoImproveActivity improve = Robolectric.buildActivity(UserInfoImproveActivity.class, intent).setup().get();
		assertEquals("user9", ((TextView) improve.findViewById(R.id.userInfoNickName)).getText().toString());
		// Clearing the prefilled nickname is refused before anything is sent.
		type(improve, R.id.userInfoNickName, "");
		improve.findViewById(R.id.userInfoSubmit).performClick();
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());

		// nanoTime modulo 100000 gives a suffix from 0 to 99999, so repeated runs rarely reuse a
		// nickname.
		String nickname = "Lin" + System.nanoTime() % 100000;
		type(improve, R.id.userInfoNickName, nickname);
		((Spinner) improve.findViewById(R.id.userInfoJob)).setSelection(2);
		((RadioButton) ((RadioGroup) improve.findViewById(R.id.userInfoSex)).getChildAt(1)).setChecked(true);
		// Job item 2 and sex radio 1 are checked later on the server, as the occupation text and
		// as sex 0.
		improve.findViewById(R.id.userInfoBirthdayCtl).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero: 1995, 4, 6 is May 6, shown as 1995-05-06.
		picker.updateDate(1995, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView birthday = improve.findViewById(R.id.userInfoBirthdayCtl);
		Ui.until(() -> "1995-05-06".equals(birthday.getText().toString()));

		improve.findViewById(R.id.portraitLayout).performClick();
		// The portrait picker is started for a result, so it is read from the for-result record.
		Intent select = shadowOf(improve).getNextStartedActivityForResult().intent;
		assertEquals(SelectImageActivity.class.getName(), select.getComponent().getClassName());
		File photo = new File(app.getCacheDir(), "portrait.jpg");
		// The picked file holds exactly this byte array, which the download at the end must return
		// unchanged.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		Files.write(photo.toPath(), jpeg);
		// The picker's answer carries the file URI under MediaStore.EXTRA_OUTPUT.
		shadowOf(improve).receiveResult(select, Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
		improve.findViewById(R.id.userInfoSubmit).performClick();
		// A successful submit moves on to the welcome screen.
		started(improve, WelcomeActivity.class);
		assertEquals("用户信息保存成功", ShadowToast.getTextOfLatestToast());

		long id = SharePreferenceUtil.getInstance(app).getUserId();
		// The stored details are fetched by user id with the token from before the submit.
		JSONObject me = new JSONObject(http(token, "getUserDetailUrl", "GET", "userId=" + id + "&moreInfo=true"));
		assertEquals(nickname, me.getString("userName"));
		assertEquals(0, me.getInt("sex"));
		assertEquals("固定工作者", me.getString("occupation"));
		assertEquals("1995-05-06 00:00:00", me.getString("birthday"));
		// The portrait is fetched from the image URL built from iconId and must match the uploaded
		// bytes byte for byte.
		try (InputStream in = new URL(ImageUtil.getImageUrl(me.getString("iconId"), "", improve)).openStream()) {
			assertArrayEquals(jpeg, in.readAllBytes());
		}
	}

	/** The forgot-password button leads to the reset; the SMS code and the new password sign the user in. */
	@Test
	public void resetAForgottenPassword() throws Exception {
		Backend.start();
		String mobile = Session.newMobile();
		// The mobile to reset is registered but not signed in; another user is signed in instead,
		// so the token read after the reset shows whose session it left.
		Session.register(mobile, "secret1");
		Session.signIn(Session.register(Session.newMobile(), "secret1"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgetPwdBtn).performClick();
		ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class, started(login, ForgetPwdActivity.class))
				.setup().get();
		type(reset, R.id.forgetPwdMobile, mobile);
		reset.findViewById(R.id.forgetPwdCodeBtn).performClick();
		// The code request is confirmed by a toast before the code is read from the backend.
		Ui.until(() -> "语音验证码获取成功,请输入验证码".equals(ShadowToast.getTextOfLatestToast()));
		type(reset, R.id.forgetPwdVerifyCode, SessionApi.smsCodeOf(mobile));
		// A right code hides step 1 and shows step 2, which the test waits for.
		reset.findViewById(R.id.forgetPwdSubmitBtn1).performClick();
		View step2 = reset.findViewById(R.id.forgetPwdStep2);
		Ui.until(() -> step2.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, reset.findViewById(R.id.forgetPwdStep1).getVisibility());
		type(reset, R.id.forgetPwd1, "123456");
		type(reset, R.id.forgetPwd2, "123456");
		reset.findViewById(R.id.forgetPwdSubmitBtn2).performClick();
		// 123456 is refused by the format check before any request is sent.
		assertEquals("密码格式不正确", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.forgetPwd1, "newpass9");
		type(reset, R.id.forgetPwd2, "newpass9");
		reset.findViewById(R.id.forgetPwdSubmitBtn2).performClick();
		started(reset, WelcomeActivity.class);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		String token = SharePreferenceUtil.getInstance(app).getUserToken();
		// The reset signs the user in: the stored token now belongs to the reset mobile, not the
		// user signed in before.
		assertEquals(mobile, new JSONObject(http(token, "web_login_url", "GET", null)).getJSONObject("user").getString("mobile"));

		// The new password now logs in.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh login screen then takes the new password.
		type(again, R.id.login_accounts, mobile);
		type(again, R.id.login_password, "newpass9");
		again.findViewById(R.id.login_btn).performClick();
		started(again, WelcomeActivity.class);
		// After that login, the stored current user is the reset mobile.
		assertEquals(mobile, SharePreferenceUtil.getInstance(app).getCurrentUser().getMobile());
	}
}
