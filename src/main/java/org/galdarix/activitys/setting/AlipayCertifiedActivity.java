/*
 * Collects a real name and an optional remark for Alipay certification, shows a live character
 * counter for the remark, and after a confirmation dialog hands both values to
 * OrdersService.createCertifiedOrder with this activity as context. initView wires the views and
 * the counter, the TextWatcher keeps the counter in step with each edit, and doOnClick handles the
 * back and submit buttons.
 */
package org.galdarix.activitys.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.OrdersService;

/**
 * @ClassName: AlipayCertifiedActivity
 * @Description: 支付宝认证页面
 */
public class AlipayCertifiedActivity extends BaseActivity {
	/**
	 * 用户真实姓名输入框
	 */
	private EditText realNameView;
	/**
	 * 用户认证备注输入框
	 */
	private EditText remarkView;
	/**
	 * 用户备注计算TextView
	 */
	private TextView certifiedContentCountView;
	/**
	 * 保存认证备注字数统计TextView正常字串
	 */
	private String contentCount = "<font color=\"#ff6f00\">(?/50)</font>";

	@Override
	public void initView() {
		findViewById(R.id.alipay_certified_return_btn).setOnClickListener(this);
		realNameView = (EditText) findViewById(R.id.certifiedRealname);
		remarkView = (EditText) findViewById(R.id.certifiedRemark);

		// 认证备注限制输入50个字符
		InputFilter[] FilterArray = new InputFilter[1];
		// The length filter caps the remark at 50 characters, so the counter built from the
		// contentCount template never goes past (50/50).
		FilterArray[0] = new InputFilter.LengthFilter(50);
		remarkView.setFilters(FilterArray);
		remarkView.addTextChangedListener(watcher);

		certifiedContentCountView = (TextView) findViewById(R.id.certifiedContentCount);
		// Starts the counter at (0/50); String.replace treats the question mark literally, so no
		// escaping is needed here.
		certifiedContentCountView.setText(Html.fromHtml(contentCount.replace("?", "0")));
	}

	/**
	 * 计算认证备注字数
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// replaceAll takes a regex, where a bare ? is a quantifier, so it is wrapped in a
			// character class; with 12 characters typed the label reads (12/50).
			String str = contentCount.replaceAll("[?]", s.length() + "");
			certifiedContentCountView.setText(Html.fromHtml(str));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
			case R.id.alipay_certified_return_btn:
				finish();
				break;
			case R.id.goPaySubmitBtn:
				String realName = realNameView.getText().toString();

				// An empty name stops here with a toast and no dialog; the remark has no such
				// check and may be sent empty.
				if (StringUtil.isEmpty(realName)) {
					ToastUtil.showToast(AlipayCertifiedActivity.this, "请输入真实姓名");
					return;
				}
				// 弹出对话框确认用户真实姓名
				new AlertDialog.Builder(this).setTitle("确定去付款?")
						.setMessage("您的真实姓名是" + realName + ",付款后姓名将不可进行更改哦！")
						.setNeutralButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
															int which) {
										// Both fields are read again at the moment the user
										// confirms, not taken from the realName captured before
										// the dialog opened.
										OrdersService.getInstance().createCertifiedOrder(realNameView.getText().toString(),remarkView.getText().toString(), AlipayCertifiedActivity.this);
										dialog.cancel();

									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface idialog, int which) {
						idialog.cancel();
					}
				}).show();

				break;
		}

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_alipay_certified;
	}

}
