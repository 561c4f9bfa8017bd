/*
 * Offers three invite choices: cancel closes the screen, the address-book button opens
 * InviteByNoteBookActivity, and the WeChat button shares an invitation through
 * UMShareUtil.shareToWX. The shared text is built like the SMS text, with "1$" replaced by the
 * user's name and "2$" by the encrypted user id.
 */
package org.galdarix.activitys.invite;

import android.content.Intent;
import android.view.View;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.InviteCodeUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.UMShareUtil;

public class SelectInviteTypeActivity extends BaseActivity {

	@Override
	public void initView() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.invite_from_abook).setOnClickListener(this);
		findViewById(R.id.invite_from_weixin).setOnClickListener(this);

	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.invite_from_abook:
			Intent intent = new Intent(this, InviteByNoteBookActivity.class);
			startActivity(intent);
			break;
		case R.id.invite_from_weixin:
			// Both replacements read the current user from SharePreferenceUtil each time the
			// button is pressed.
			String msgTemplate = getString(R.string.inviteMessageTemplate);
			msgTemplate = msgTemplate.replace("1$", SharePreferenceUtil.getInstance(getApplication()).getCurrentUser().getUserName());
			msgTemplate = msgTemplate.replace("2$", InviteCodeUtil.encrypt(SharePreferenceUtil.getInstance(getApplication()).getCurrentUser().getId()));
			UMShareUtil.shareToWX(this, "加入益公民!", "http://www.invite-portal.example/", msgTemplate);
			break;
		default:
			break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_select_invite_type;
	}

}
