/*
 * Drives a phone-number registration screen: it validates input, requests an SMS code through
 * VerifyCodeService and posts the registration form through an HTTP async task. Requesting a code
 * disables the code button. The service callback then either re-enables it at once or starts a
 * countdown on the shared handler that re-enables it later. Submitting disables the submit button
 * until the task reports failure. On success the user token cookie is stored, the Location header
 * value is passed on as the nickname and the screen closes.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.ErrorResponse;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ValidateUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.VerifyCodeService;

/**
 * 用户注册
 *
 */
public class UserRegisterActivity extends BaseActivity {

    private EditText pwd;
    private EditText pwd2;
    private TextView submit;
    private EditText phoneNo;
    private EditText phoneCode;
    private EditText inviteCode;
    private TextView getCode;

    /**
     * Rebuilt from scratch each time the task asks for request parameters, so it only ever holds
     * the latest form values.
     */
    private List<NameValuePair> userRegesitParams;
    private VerifyCodeService verifyCodeService;
    /**
     * Created at field initialisation, so it uses the looper of the thread constructing the
     * activity; the countdown runnable posted here updates getCode on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        submit = (TextView) findViewById(R.id.userRegisterSubmit);
        pwd = (EditText) findViewById(R.id.userRegisterPwd);
        pwd2 = (EditText) findViewById(R.id.userRegisterPwd2);
        phoneNo = (EditText) findViewById(R.id.userRegisterMobilePhone);
        getCode = (TextView) findViewById(R.id.userRegisterGetPhoneCode);
        phoneCode = (EditText) findViewById(R.id.userRegisterPhoneCode);
        inviteCode = (EditText) findViewById(R.id.userRegisterInviteCode);

        // The activity is the listener for the code, submit, cancel and terms views; doOnClick
        // tells them apart by view id.
        getCode.setOnClickListener(this);
        submit.setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        TextView viewUserAggrements = (TextView) findViewById(R.id.register_notice);
        // setFlags replaces the paint's whole flag set, so the existing flags are kept alongside underline.
        viewUserAggrements.getPaint().setFlags(viewUserAggrements.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewUserAggrements.setOnClickListener(this);

        verifyCodeService = VerifyCodeService.getInstance();
    }

    /**
     * 检测密码是否合法
     */
    private boolean checkPassword() {
        // Each check shows at most one tip and moves focus to the field that failed.
        boolean isValid = false;
        // Whitespace-only passwords count as empty, but the comparison with pwd2 uses untrimmed
        // text, so "abc " and "abc" do not match.
        if (pwd == null || pwd.getText().toString().trim().length() == 0) {
            showTip("请输入密码");
            pwd.requestFocus();
        } else if (!pwd2.getText().toString().equals(pwd.getText().toString())) {
            showTip("两次密码不一致");
            pwd2.requestFocus();
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * 检测手机号是否合法
     */
    private boolean checkPhone() {
        boolean isValid = true;
        if (!ValidateUtil.isMobile(phoneNo.getText().toString())) {
            showTip("手机号不正确");
            phoneNo.requestFocus();
            isValid = false;
        }
        return isValid;
    }

    /**
     * 检测验证码
     */
    private boolean checkPhoneCode() {
        boolean isValid = true;
        if (StringUtil.isEmpty(phoneCode.getText().toString())) {
            showTip("请输入验证码");
            phoneCode.requestFocus();
            isValid = false;
        }
        return isValid;
    }

    /**
     * 简短提示
     *
     * @param msg
     */
    protected void showTip(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取短信验证码间隔时间
     */
    private static final int RE_GET_CODE_INTERVAL = 60;
    private Runnable reGetVoiceCodeTimer = new Runnable() {
        // The counter lives in the runnable and persists between posts; it is reset to the
        // interval once it reaches zero so the next countdown starts at 60 again.
        int secend = RE_GET_CODE_INTERVAL;

        @Override
        public void run() {
            // Trace: the first run shows 60 and reposts with 59; the run that shows 1 drops the
            // counter to 0 and immediately restores the label, so 60 values are shown about a
            // second apart.
            getCode.setText(secend + "秒后重新获取");
            secend--;
            if (secend == 0) {
                getCode.setClickable(true);
                getCode.setText(getString(R.string.userRegisterVerify));
                secend = RE_GET_CODE_INTERVAL;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 执行回调函数
     */
    private LoadCallback getVoiceCodeCallback = new LoadCallback() {

        @Override
        public void execute(CallbackResult result, Object... args) {
            // On failure the first argument is read as an ErrorResponse; if it is null, no tip is
            // shown and nothing is re-enabled.
            if (result != CallbackResult.SUCCESS) {
                ErrorResponse errorObject = (ErrorResponse) args[0];
                if (errorObject != null) {
                    String errorMesage = errorObject.getMessage();
                    // Errors whose message mentions the phone (手机) re-enable the button at once so
                    // the number can be corrected; any other error still makes the user wait out
                    // the countdown.
                    if (StringUtil.isNotEmpty(errorMesage) && errorMesage.indexOf("手机") != -1) {
                        getCode.setClickable(true);
                        phoneNo.requestFocus();
                    } else {
                        handler.post(reGetVoiceCodeTimer);
                    }
                    // An empty message yields no parentheses at all, so the tip never shows "()".
                    showTip(String.format("验证码获取失败%s，请稍后重试",
                            StringUtil.isNotEmpty(errorMesage) ? "(" + errorMesage + ")" : ""));
                }
            } else {
                showTip("验证码将通过短信发送至您手机,请查收");
                handler.post(reGetVoiceCodeTimer);
                phoneCode.requestFocus();
            }
        }
    };

    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.userRegisterGetPhoneCode:
                // The button is made unclickable before the request so repeated taps cannot start
                // another request while one is pending.
                if (checkPhone()) {
                    getCode.setClickable(false);
                    verifyCodeService.getSmsCode(this, phoneNo.getText().toString(), getVoiceCodeCallback);
                }
                break;
            case R.id.register_notice:
                Intent intent = new Intent(this, ViewUserTermActivity.class);
                startActivity(intent);
                break;
            case R.id.userRegisterSubmit:
                // The checks short-circuit in this order, so only the first failing field gets a
                // tip and focus.
                if (checkPassword() && checkPhone() && checkPhoneCode()) {
                    submit.setEnabled(false);
                    // A fresh task is built for every submit; the button stays disabled until
                    // onPostExecute reports a failure.
                    UserRegisterTask().execute();
                }
                break;
        }
    }

    /**
     * Returns a new anonymous task on each call; the task reads the form fields when it builds its
     * parameters.
     */
    private AbstractHttpAsyncTask UserRegisterTask() {
        return new AbstractHttpAsyncTask(this) {
            @Override
            protected String getRequestMethod() {
                return "post";
            }

            // 请求参数
            @Override
            protected List<NameValuePair> getRequestParams() {
                userRegesitParams = new ArrayList<NameValuePair>();
                userRegesitParams.add(new BasicNameValuePair("mobile", phoneNo.getText().toString()));
                // Only the password goes through Encrypter.encrypt; mobile, code and invite code
                // are sent as typed, and the invite code may be empty.
                userRegesitParams.add(new BasicNameValuePair("password",
                        Encrypter.encrypt(pwd.getText().toString())));
                userRegesitParams.add(new BasicNameValuePair("validateCode", phoneCode.getText().toString()));
                userRegesitParams.add(new BasicNameValuePair("inviteCode", inviteCode.getText().toString()));
                return userRegesitParams;
            }

            @Override
            protected int getUrlResource() {
                return (R.string.regeditUrl);
            }

            @Override
            protected List<NameValuePair> getDefinedHttpRequestHeader() {
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // 获取失败
                if (result != HttpStatus.SC_OK) {
                    if (errorResponse != null &&
                            StringUtil.isNotEmpty(errorResponse.getMessage()))
                        showTip("用户注册失败(" + errorResponse.getMessage() + ")");
                    else
                        showTip("用户注册失败");
                    submit.setEnabled(true);
                } else {
                    // The token is stored before the screen changes so the next screen can use it.
                    getSp().setUserToken(getCookie("userToken"));
                    // The first Location header of the response is read and its value is passed to
                    // the next screen as the nickname.
                    Header header = response.getHeaders("Location")[0];
                    String nickname = header.getValue();
                    showTip("用户注册成功");
                    Intent intent = new Intent(UserRegisterActivity.this, UserInfoImproveActivity.class);
                    intent.putExtra("nickname", nickname);
                    startActivity(intent);
                    // Finishing here keeps the back button from returning to the registration
                    // form.
                    finish();
                }
            }
        };
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_user_register;
    }

    @Override
    protected void onDestroy() {
        // Pending countdown posts are removed so run() does not update getCode after the activity
        // is destroyed.
        handler.removeCallbacks(reGetVoiceCodeTimer);
        super.onDestroy();
    }
}
