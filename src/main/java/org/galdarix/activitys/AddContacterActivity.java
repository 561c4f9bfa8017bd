/*
 * Sends a contact request to a user passed in as a serialized UserInfo extra, together with a
 * reason the user types. initView shows that user's name, sex, flags and icon. The send button
 * passes the id and reason to UserService.addContact. On success, the screen returns RESULT_OK
 * with the user id and status to its caller and closes. On failure, it shows the returned message
 * and stays open.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.galdarix.R;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserService;
import org.galdarix.view.UserViewHolder;

/**
 * 添加联系人
 */
public class AddContacterActivity extends BaseActivity {

    /**
     * 添加用户ID，即当前联系人
     */
    private Long userId;

    @Override
    public void initView() {
        UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");

        // With no user extra there is nothing to add, so the screen closes; the return stops the
        // lines below from reading a null user.
        if (userInfo == null) {
            finish();
            return;
        }

        userId = userInfo.getId();

        View userInfoContainer = findViewById(R.id.userContainer);
        UserViewHolder vh = new UserViewHolder(userInfoContainer, R.id.userName, R.id.sex, R.id.certified);
        WidgetUtil.setSimpleUserInfo(vh, userInfo.getUserName(), userInfo.getSex(), userInfo.getFlag());

        YGMApplication.displayIcon(
                ImageUtil.getImageUrl(userInfo.getIconId(), "_80x80", this),
                (ImageView) findViewById(R.id.userIcon));

        findViewById(R.id.return_btn).setOnClickListener(this);
        findViewById(R.id.sendBtn).setOnClickListener(this);

    }

    /**
     * The status decides which toast is shown and is returned to the caller together with the user
     * id, so the caller can tell a finished add from a request that was only sent.
     */
    private void onSuccess(int status) {
        // status 4: already added as contact
        if (Constants.AddContacterStatus.SUCCESS == status) {
            ToastUtil.showToast(this, getString(R.string.add_contacter_success));
        } else {
            ToastUtil.showToast(this, getString(R.string.add_contacter_request_send));
        }

        Intent it = new Intent();
        it.putExtra("userId", userId);
        it.putExtra("status", status);
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    private void onError(String errorMessage) {
    	ToastUtil.showToast(this, errorMessage);

    }

    private void doAdd() {
        String reason = ((EditText) findViewById(R.id.reason)).getText().toString();

        UserService.getInstance(application).addContact(this, userId, reason, new LoadCallback() {

            @Override
            public void execute(CallbackResult result, Object... args) {
                if (result == CallbackResult.SUCCESS) {
                    // On success, args[0] must be the Integer status; on any other result it must
                    // be the error message String.
                    onSuccess((Integer) args[0]);
                } else {
                    onError((String) args[0]);
                }
            }
        });
    }

    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
        case R.id.return_btn:
            finish();
            break;

        case R.id.sendBtn:
            doAdd();
            break;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_add_contacter;
    }

}
