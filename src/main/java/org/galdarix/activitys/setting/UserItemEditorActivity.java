/*
 * A settings screen that edits one user attribute at a time, chosen by the "item" extra: the
 * matching section is made visible, the return button shows the matching title, and one field is
 * picked, prefilled and watched. On OK, getPairs validates the input and builds request
 * parameters, modifyUser sends them behind a progress dialog, and on success the item and new text
 * are returned as the activity result. For mobile and email, separate buttons request a
 * verification code; each request's callback starts a one-second countdown on a shared Handler
 * that locks the button until it resets.
 */
package org.galdarix.activitys.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.Constants;
import org.galdarix.common.security.Encrypter;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ErrorResponse;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.ValidateUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserModifyService;
import org.galdarix.service.VerifyCodeService;

public class UserItemEditorActivity extends BaseActivity implements TextWatcher {
    private EditText ueNickname, ueEmail, ueCompany, ueMobile, ueOldPwd,
            ueNewPwd, ueRepeatNewPwd, ueEmailVerifyCode, ueMobileVerifyCode, ueDescription, ueAddress;
    private TextView ueEmailCodeBtn, ueMobileCodeBtn,
            userItemEditorReturnBtn, userItemEditorOkBtn;
    /**
     * The single field for the current item, chosen by getEditView; its text is prefilled, watched
     * for edits and returned in the result intent.
     */
    private EditText editView;
    private UserModifyService userModifyService;
    private VerifyCodeService verifyCodeService;
    /**
     * item selects the section, title, field and parameter keys; value is the current value passed
     * in and used only to prefill the field.
     */
    private String item, value;
    private ProgressDialog pd;
    @Override
    public void initView() {
        ueNickname = (EditText) findViewById(R.id.ue_nickname);
        ueEmail = (EditText) findViewById(R.id.ue_email);
        ueCompany = (EditText) findViewById(R.id.ue_company);
        ueMobile = (EditText) findViewById(R.id.ue_mobile);
        ueOldPwd = (EditText) findViewById(R.id.ue_old_pwd);
        ueNewPwd = (EditText) findViewById(R.id.ue_new_pwd);
        ueRepeatNewPwd = (EditText) findViewById(R.id.ue_repeat_new_pwd);
        ueEmailVerifyCode = (EditText) findViewById(R.id.ue_emailVerifyCode);
        ueMobileVerifyCode = (EditText) findViewById(R.id.ue_mobileVerifyCode);
        ueDescription = (EditText) findViewById(R.id.ue_description);
        ueAddress = (EditText) findViewById(R.id.ue_address);
        userItemEditorReturnBtn = (TextView) findViewById(R.id.user_item_editor_return_btn);
        userItemEditorReturnBtn.setOnClickListener(this);
        userItemEditorOkBtn = (TextView) findViewById(R.id.user_item_editor_ok_btn);
        userItemEditorOkBtn.setOnClickListener(this);
        ueEmailCodeBtn = (TextView) findViewById(R.id.ue_emailCodeBtn);
        ueEmailCodeBtn.setOnClickListener(this);
        ueMobileCodeBtn = (TextView) findViewById(R.id.ue_mobileCodeBtn);
        ueMobileCodeBtn.setOnClickListener(this);
        userModifyService = UserModifyService.getInstance();
        verifyCodeService = VerifyCodeService.getInstance();
        Intent intent = getIntent();
        item = intent.getStringExtra("item");
        value = intent.getStringExtra("value");
        // getResources().getIdentifier()：返回一个指定的资源ID，从名字，定义类型和包
        int id = getResources().getIdentifier("uie_" + item, "id", "org.galdarix");// 依据item动态设置当前window显示的内容
        // The layout must contain a container with id uie_<item> for every item this screen is
        // opened with, and only that one is shown.
        LinearLayout layout = (LinearLayout) findViewById(id);
        layout.setVisibility(View.VISIBLE);
        // Likewise a string resource modify_<item> must exist; it becomes the return button's text
        // and acts as the screen title.
        id = getResources().getIdentifier("modify_" + item, "string", "org.galdarix");
        userItemEditorReturnBtn.setText(getString(id));
        editView = getEditView();
        // For "password" and any unknown item the field is the old-password box, so the passed
        // value is not put into it.
        if (editView.getId() != R.id.ue_old_pwd) {
            editView.setText(value);
        }
        // Only this one field is watched, so for passwords only edits to the old password reach
        // afterTextChanged.
        editView.addTextChangedListener(this);
    }

    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.user_item_editor_ok_btn:
                List<NameValuePair> params = getPairs();
                // getPairs returns an empty list after showing its own toast whenever validation
                // fails, so nothing is sent.
                if (CollectionUtil.isEmpty(params)) return;
                pd = new ProgressDialog(this);
                pd.setMessage("请稍后...");
                pd.show();
                userModifyService.modifyUser(this, params, new LoadCallback() {

                    @Override
                    public void execute(CallbackResult result, Object... response) {
                        // The dialog is dismissed on every result; on failure the screen stays
                        // open with the input intact.
                        pd.dismiss();
                        if (result == CallbackResult.SUCCESS) {
                            Intent intent = new Intent();
                            intent.putExtra("item", item);
                            // The caller receives the field's current text, not the encrypted or
                            // renamed form that was sent.
                            intent.putExtra("value", editView.getText().toString());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
                break;
            case R.id.user_item_editor_return_btn:
                finish();
                break;
            case R.id.ue_emailCodeBtn:
                String email = ueEmail.getText().toString();
                if (ValidateUtil.isEmail(email)) {
                    // The button stays unclickable until the callback re-enables it or the
                    // countdown finishes, which blocks repeated requests.
                    ueEmailCodeBtn.setClickable(false);
                    verifyCodeService.getEmailCode(this, email, getEmailCodeCallback);
                } else {
                    ToastUtil.showToast(this, "邮箱不正确");
                }
                break;
            case R.id.ue_mobileCodeBtn:
                String mobile = ueMobile.getText().toString();
                if (ValidateUtil.isMobile(mobile)) {
                    ueMobileCodeBtn.setClickable(false);
                    // The SMS request reports through getVoiceCodeCallback, which drives the
                    // mobile countdown.
                    verifyCodeService.getSmsCode(this, mobile, getVoiceCodeCallback);
                } else {
                    ToastUtil.showToast(this, "手机号不正确");
                }
                break;
        }
    }

    /**
     * Created on the activity's thread, so the timers run there and may update views directly.
     */
    private Handler handler = new Handler();
    private Runnable reGetVoiceCodeTimer = new Runnable() {
        // Counter kept inside the Runnable, so it survives between posts and is reset only when
        // the countdown ends.
        int secend = Constants.RE_GET_CODE_INTERVAL;

        public void run() {
            ueMobileCodeBtn.setText(String.valueOf(secend) + "秒后重新获取");
            secend--;
            // Each run shows the count and then decrements it; with an interval of 3 the button
            // shows 3, then 2 a second later, and on the next run secend hits 0, so the label and
            // clickability are restored after about two seconds.
            if (secend == 0) {
                ueMobileCodeBtn.setClickable(true);
                ueMobileCodeBtn.setText(R.string.userRegisterVerify);
                secend = Constants.RE_GET_CODE_INTERVAL;
            } else {
                // Reposting itself once a second continues the countdown; it stops only by
                // reaching zero or being removed in onDestroy.
                handler.postDelayed(this, 1000);
            }
        }
    };
    private Runnable reGetEmailCodeTimer = new Runnable() {
        int secend = Constants.RE_GET_CODE_INTERVAL;

        public void run() {
            ueEmailCodeBtn.setText(String.valueOf(secend) + "秒后重新获取");
            secend--;
            if (secend == 0) {
                ueEmailCodeBtn.setClickable(true);
                ueEmailCodeBtn.setText(R.string.get_email_verifycode);
                secend = Constants.RE_GET_CODE_INTERVAL;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    private LoadCallback getVoiceCodeCallback = new LoadCallback() {

        @Override
        public void execute(CallbackResult result, Object... response) {
            // On failure the first response element is cast to ErrorResponse.
            if (result != CallbackResult.SUCCESS) {
                ErrorResponse errorResp = (ErrorResponse) response[0];
                if (errorResp != null) {
                    String errorMsg = errorResp.getMessage();
                    // An error message mentioning the phone number re-enables the button at once
                    // with no countdown; any other error still starts the countdown.
                    if (StringUtil.isNotEmpty(errorMsg) && errorMsg.indexOf("手机") != -1) {
                        ueMobileCodeBtn.setClickable(true);
                    } else {
                        handler.post(reGetVoiceCodeTimer);
                    }
                    // The error message, when present, is appended in parentheses; otherwise the
                    // %s is filled with an empty string.
                    ToastUtil.showToast(UserItemEditorActivity.this, String.format("语音验证码获取失败%s，请稍后重试",
                            StringUtil.isNotEmpty(errorMsg) ? ("(" + errorMsg + ")") : ""
                    ));
                }
            } else {
                ToastUtil.showToast(UserItemEditorActivity.this, "语音验证码获取成功,请输入验证码");
                handler.post(reGetVoiceCodeTimer);
            }
        }
    };
    private LoadCallback getEmailCodeCallback = new LoadCallback() {

        @Override
        public void execute(CallbackResult result, Object... response) {
            if (result != CallbackResult.SUCCESS) {
                ErrorResponse errorResp = (ErrorResponse) response[0];
                if (errorResp != null) {
                    String errorMsg = errorResp.getMessage();
                    // Unlike the mobile callback, every email failure with an error response
                    // starts the countdown, whatever the message says.
                    handler.post(reGetEmailCodeTimer);
                    ToastUtil.showToast(UserItemEditorActivity.this, String.format("发送邮件失败%s，请稍后重试",
                            StringUtil.isNotEmpty(errorMsg) ? ("(" + errorMsg + ")") : ""
                    ));
                }
            } else {
                ToastUtil.showToast(UserItemEditorActivity.this, "发送邮件成功，请及时查收");
                handler.post(reGetEmailCodeTimer);
            }
        }
    };

    /**
     * Maps item to its field; "password" and any unmatched item fall through to the old-password
     * box.
     */
    private EditText getEditView() {
        if ("nickname".equals(item)) return ueNickname;
        if ("email".equals(item)) return ueEmail;
        if ("company".equals(item)) return ueCompany;
        if ("mobile".equals(item)) return ueMobile;
        if ("description".equals(item)) return ueDescription;
        if ("address".equals(item)) return ueAddress;
        return ueOldPwd;
    }

    /**
     * Returns the parameters for modifyUser, or an empty list when validation fails, which the
     * caller treats as a cancel.
     */
    private List<NameValuePair> getPairs() {
        List<NameValuePair> userParams = new ArrayList<NameValuePair>();
        //修改用户名称的时候必须不能为空
        if ("nickname".equalsIgnoreCase(item) && editView.getText().toString().length() < 1) {
            // The length check uses the untrimmed text, so a nickname of spaces passes.
            Toast.makeText(this, "用户名不能为空", Toast.LENGTH_LONG).show();
            return userParams;
        }
        // A password change needs all three boxes filled after trimming and the two new entries
        // equal; each failure shows a toast and leaves the list empty.
        if ("password".equals(item)) {
            String oldPwd = ueOldPwd.getText().toString().trim();
            String newPwd = ueNewPwd.getText().toString().trim();
            String repeatNewPwd = ueRepeatNewPwd.getText().toString().trim();
            if (StringUtil.isEmpty(oldPwd) || StringUtil.isEmpty(newPwd) || StringUtil.isEmpty(repeatNewPwd)) {
                ToastUtil.showToast(this, getString(R.string.tip_wrong_pwd));
            } else if (!newPwd.equals(repeatNewPwd)) {
                ToastUtil.showToast(this, getString(R.string.tip_repeat_pwd_not_same));
            } else {
                // Both passwords are sent through Encrypter.encrypt; only the old and new ones are
                // sent, the repeat is used just for the comparison.
                userParams.add(new BasicNameValuePair("oldPassword", Encrypter.encrypt(oldPwd)));
                userParams.add(new BasicNameValuePair("newPassword", Encrypter.encrypt(newPwd)));
            }
        } else {
            // Mobile and email changes also require the code from their own verify box, added as
            // "verifyCode" before the value itself.
            if ("mobile".equals(item) || "email".equals(item)) {
                String verifyCode = "mobile".equals(item) ? ueMobileVerifyCode.getText().toString() : ueEmailVerifyCode.getText().toString();
                if (StringUtil.isEmpty(verifyCode)) {
                    ToastUtil.showToast(this, getString(R.string.input_verifycode_hint));
                    return userParams;
                }
                userParams.add(new BasicNameValuePair("verifyCode", verifyCode));
            }
            // The nickname is sent under the key "userName"; every other item uses its own name as
            // the key, e.g. "address" is sent as "address".
            String name = "nickname".equals(item) ? "userName" : item;
            userParams.add(new BasicNameValuePair(name, editView.getText().toString()));
        }
        return userParams;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_user_item_editor;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to the watched field enables OK; nothing here disables it again, even if the
        // text is cleared.
        userItemEditorOkBtn.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Removing pending countdown posts stops them from touching this activity's views after it
        // is destroyed.
        handler.removeCallbacks(reGetVoiceCodeTimer);
        handler.removeCallbacks(reGetEmailCodeTimer);
        super.onDestroy();
    }
}
