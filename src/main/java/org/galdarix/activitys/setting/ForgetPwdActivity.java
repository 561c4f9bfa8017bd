/*
 * Runs a two-step password reset for a mobile number. Step one sends the mobile and the SMS code
 * the user typed by GET to the web_forgetPwd endpoint; on success it keeps the response body,
 * minus its first and last characters, in code and swaps to the second panel. Step two posts the
 * mobile, that code and the encrypted new password to the same endpoint, saves the userToken
 * cookie and opens WelcomeActivity. isFirst records which panel is showing, so the cancel button
 * either finishes or steps back. A shared Handler runs the countdown that re-enables the code
 * button.
 */
package org.galdarix.activitys.setting;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.WelcomeActivity;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.Constants;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.ErrorResponse;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.ValidateUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.VerifyCodeService;

public class ForgetPwdActivity extends BaseActivity {

	private EditText forgetPwdMobile;
	private EditText forgetPwdVerifyCode;
	private EditText forgetPwd1;
	private EditText forgetPwd2;
	private TextView forgetPwdCodeBtn;
	private TextView forgetPwdCancelBtn;
	private LinearLayout forgetPwdStep1;
	private LinearLayout forgetPwdStep2;
	private TextView forgetPwdSubmitBtn1;
	private TextView forgetPwdSubmitBtn2;

	/**
	 * Created on the activity's thread, so the timer ticks posted to it update views on that
	 * thread; onDestroy removes any pending tick.
	 */
	private Handler handler = new Handler();
	/**
	 * Value from step one's response, sent as "code" in step two; null until step one succeeds.
	 */
	private String code;
	/**
	 * True while the step-one panel is showing; the cancel button reads it to choose between
	 * finishing and going back.
	 */
	private boolean isFirst = true;
	private VerifyCodeService verifyCodeService = VerifyCodeService.getInstance();

	@Override
	protected int getContentView() {
		return R.layout.activity_forget_pwd;
	}

	@Override
	public void initView() {
		forgetPwdMobile = (EditText) findViewById(R.id.forgetPwdMobile);
		forgetPwdVerifyCode = (EditText) findViewById(R.id.forgetPwdVerifyCode);
		forgetPwd1 = (EditText) findViewById(R.id.forgetPwd1);
		forgetPwd2 = (EditText) findViewById(R.id.forgetPwd2);
		forgetPwdCodeBtn = (TextView) findViewById(R.id.forgetPwdCodeBtn);
		forgetPwdCancelBtn = (TextView) findViewById(R.id.forgetPwdCancelBtn);
		forgetPwdStep1 = (LinearLayout) findViewById(R.id.forgetPwdStep1);
		forgetPwdStep2 = (LinearLayout) findViewById(R.id.forgetPwdStep2);
		forgetPwdSubmitBtn1 = (TextView) findViewById(R.id.forgetPwdSubmitBtn1);
		forgetPwdSubmitBtn2 = (TextView) findViewById(R.id.forgetPwdSubmitBtn2);
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.forgetPwdCodeBtn:
			String mobile = forgetPwdMobile.getText().toString();
			if (!ValidateUtil.isMobile(mobile)) {
				ToastUtil.showToast(this, "手机号不正确");
				forgetPwdMobile.requestFocus();
				break;
			}
			// The button stays unclickable until the SMS callback re-enables it on a
			// mobile-related error or the countdown reaches zero.
			forgetPwdCodeBtn.setClickable(false);
			verifyCodeService.getSmsCode(this, mobile, getSmsCodeCallback, true);
			break;
		case R.id.forgetPwdCancelBtn:
			// On the first panel cancel closes the screen; on the second it shows the first panel
			// again and resets isFirst.
			if (isFirst) {
				finish();
			} else {
				forgetPwdStep1.setVisibility(View.VISIBLE);
				forgetPwdStep2.setVisibility(View.GONE);
				isFirst = true;
			}
			break;
		case R.id.forgetPwdSubmitBtn1:
			// The mobile is checked again here because it may have been edited after the code was
			// requested.
			if (!ValidateUtil.isMobile(forgetPwdMobile.getText().toString())) {
				ToastUtil.showToast(this, "手机号不正确");
			} else if (StringUtil.isEmpty(forgetPwdVerifyCode.getText()
					.toString())) {
				ToastUtil.showToast(this, "验证码不能为空");
			} else {
				forgetPwdStep1();
			}
			break;
		case R.id.forgetPwdSubmitBtn2:
			String pwd1 = forgetPwd1.getText().toString();
			if (!ValidateUtil.isValidPassword(pwd1)) {
				ToastUtil.showToast(this, "密码格式不正确");
			} else if (!pwd1.equals(forgetPwd2.getText().toString())) {
				ToastUtil.showToast(this, "2次密码不一致");
			} else {
				forgetPwdStep2();
			}
			break;
		}
	}

	private void forgetPwdStep1() {
		// Disabled so repeated taps cannot start parallel requests; onPostExecute re-enables it
		// after every outcome.
		forgetPwdSubmitBtn1.setEnabled(false);
		new AbstractHttpAsyncTask(this) {

			@Override
			protected int getUrlResource() {
				return R.string.web_forgetPwd;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("mobile", forgetPwdMobile
						.getText().toString()));
				pairs.add(new BasicNameValuePair("verifyCode",
						forgetPwdVerifyCode.getText().toString()));
				return pairs;
			}

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == RESULT_SUCCESS) {
					// input code
					code = entityStr.substring(1, entityStr.length() - 1);
					isFirst = false;
					// The cancel button's label changes to the new_password string while the
					// second panel is shown.
					forgetPwdCancelBtn.setText(getString(R.string.new_password));
					forgetPwdStep1.setVisibility(View.GONE);
					forgetPwdStep2.setVisibility(View.VISIBLE);
				} else if (errorResponse != null
						&& StringUtil.isNotEmpty(errorResponse.getMessage())) {
					ToastUtil.showToast(ForgetPwdActivity.this,
							errorResponse.getMessage());
				} else {
					ToastUtil.showToast(ForgetPwdActivity.this, "未知错误，请稍后重试！");
				}
				forgetPwdSubmitBtn1.setEnabled(true);
			}
		}.execute();
	}

	private void forgetPwdStep2() {
		forgetPwdSubmitBtn2.setEnabled(false);
		new AbstractHttpAsyncTask(this) {

			@Override
			protected int getUrlResource() {
				return R.string.web_forgetPwd;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("mobile", forgetPwdMobile
						.getText().toString()));
				// Sends the value kept from step one, not the SMS code the user typed.
				pairs.add(new BasicNameValuePair("code", code));
				// The new password is passed through Encrypter.encrypt before it is sent; the
				// confirmation field is only compared locally.
				pairs.add(new BasicNameValuePair("password", Encrypter
						.encrypt(forgetPwd1.getText().toString())));
				return pairs;
			}

			@Override
			protected String getRequestMethod() {
				return "post";
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == RESULT_SUCCESS) {
					// Stores the server's userToken cookie, then opens WelcomeActivity and closes
					// this screen.
					getSp().setUserToken(getCookie("userToken"));
					ToastUtil.showToast(ForgetPwdActivity.this, "修改密码成功");
					Intent intent = new Intent(ForgetPwdActivity.this,
							WelcomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					if (errorResponse != null
							&& StringUtil.isNotEmpty(errorResponse.getMessage())) {
						ToastUtil.showToast(ForgetPwdActivity.this, "修改密码失败("
								+ errorResponse.getMessage() + ")");
					} else {
						ToastUtil.showToast(ForgetPwdActivity.this, "修改密码失败");
					}
					// Re-enabled only on failure, since on success the activity finishes.
					forgetPwdSubmitBtn2.setEnabled(true);
				}
			}
		}.execute();
	}

	/**
	 * 获取验证码回调
	 */
	private LoadCallback getSmsCodeCallback = new LoadCallback() {

		@Override
		public void execute(CallbackResult result, Object... obj) {
			// On failure obj[0] is read as the ErrorResponse. A message containing 手机 re-enables
			// the button at once and focuses the mobile field so the number can be corrected; any
			// other message starts the countdown first.
			if (result != CallbackResult.SUCCESS) {
				ErrorResponse errorResponse = (ErrorResponse) obj[0];
				if (errorResponse != null) {
					String errMsg = errorResponse.getMessage();
					if (StringUtil.isNotEmpty(errMsg)
							&& errMsg.indexOf("手机") != -1) {
						forgetPwdCodeBtn.setClickable(true);
						forgetPwdMobile.requestFocus();
					} else {
						handler.post(reGetSmsCodeTimer);
					}
					ToastUtil.showToast(ForgetPwdActivity.this, String.format(
							"语音验证码获取失败%s，请稍后重试", StringUtil.isNotEmpty(errMsg)?"(" + errMsg + ")":""));
					return;
				}
			} else {
				ToastUtil.showToast(ForgetPwdActivity.this, "语音验证码获取成功,请输入验证码");
				// On success the countdown starts, and focus moves to the code field.
				handler.post(reGetSmsCodeTimer);
				forgetPwdVerifyCode.requestFocus();
			}
		}
	};
	/**
	 * 重获验证码计时器
	 */
	private Runnable reGetSmsCodeTimer = new Runnable() {

		// Seconds left, kept inside the Runnable so it survives between ticks. With an interval of
		// 60, the first tick shows 60 and reposts itself a second later; the tick that shows 1
		// brings it to 0, re-enables the button, restores its text and resets the count, so 0 is
		// never shown.
		int secend = Constants.RE_GET_CODE_INTERVAL;

		@Override
		public void run() {
			forgetPwdCodeBtn.setText(new StringBuilder(String.valueOf(secend))
					.append("秒后重新获取").toString());
			secend--;
			if (secend == 0) {
				forgetPwdCodeBtn.setClickable(true);
				forgetPwdCodeBtn.setText("获取短信验证码");
				secend = Constants.RE_GET_CODE_INTERVAL;
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes queued ticks so the timer does not touch this activity's views after it is
		// destroyed.
		handler.removeCallbacks(reGetSmsCodeTimer);
		super.onDestroy();
	}
}
