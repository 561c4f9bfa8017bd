/*
 * Approves a gongyi code for an activity: the code is typed or filled in from a QR scan, then sent
 * with the donation amount to ActivityService.checkApply, and on success a dialog shows the two
 * values returned with the user id. Closing that dialog returns the user id to the caller with
 * RESULT_OK.
 */
package org.galdarix.activitys.gongyicode;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.tool.ScanQRCodeActivity;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class ApproveGongyiCodeActivity extends BaseActivity {

	private Long activityId;
	private EditText gongyiCode;
	private EditText donateNum;

	private static final int READ_CODE = 0;

	@Override
	public void initView() {
		activityId = getIntent().getLongExtra("activityId", -1L);

		findViewById(R.id.approveGongyiCodeByScanf).setOnClickListener(this);
		findViewById(R.id.returnBtn).setOnClickListener(this);
		findViewById(R.id.submitCodeButton).setOnClickListener(this);
		gongyiCode = (EditText) findViewById(R.id.approveGongyiCodeText);
		donateNum = (EditText) findViewById(R.id.gongyiMoney);
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.returnBtn:
			finish();
			break;
		case R.id.approveGongyiCodeByScanf:
			Intent intent = new Intent(this, ScanQRCodeActivity.class);
			startActivityForResult(intent, READ_CODE);
			break;
		case R.id.submitCodeButton:
			submit();
			break;
		}
	}

	private void submit() {
		String qrcode = gongyiCode.getText().toString();
		String donateNumStr = donateNum.getText().toString();
		ActivityService.getInstance().checkApply(activityId, qrcode, donateNumStr, this, new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... obj) {
				// Success alone is not enough: obj must hold the user id and the two message
				// values; otherwise, and on any failure, nothing is shown here.
				if (CallbackResult.SUCCESS.equals(result) && obj.length >= 3) {
					final Long userId = (Long) obj[0];
					String msg = "操作成功，您需要为$1的消费捐赠$2元。";
					// obj[1] replaces $1 and obj[2] replaces $2, each through toString().
					msg = msg.replace("$1", obj[1].toString()).replace("$2", obj[2].toString());

					DialogFactory.ToastDialog(ApproveGongyiCodeActivity.this, "审核通过", msg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The launching intent is reused as the result, so its extras,
									// such as activityId, go back together with userId.
									Intent intent = getIntent();
									intent.putExtra("userId", userId);
									setResult(RESULT_OK, intent);
									finish();
								}
							});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; an OK result must carry extras with a "result" string,
		// which replaces whatever code was typed.
		if (resultCode == RESULT_OK) {
			String scanResult = data.getExtras().getString("result");
			gongyiCode.setText(scanResult);
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_approve_gongyi_code;
	}
}
