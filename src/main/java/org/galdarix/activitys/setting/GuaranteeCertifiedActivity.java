/*
 * Sends a guarantee request. The user enters a real name and an optional remark, picks exactly one
 * contact from those allowed to act as guarantor, and submits through GuaranteeService. initView
 * first gets the allowed contact ids, either from a static cache less than 60 seconds old or from
 * the server. Only then does onContacterReady wire up the submit, select and delete buttons and
 * the remark counter. The chosen contact comes back through onActivityResult into contacterIdList,
 * which doOnClick checks before sendGuarantee runs. A successful send shows a dialog that cannot
 * be cancelled, whose button closes the screen.
 */
package org.galdarix.activitys.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.GuaranteeService;
import org.galdarix.service.LoadCallback;

public class GuaranteeCertifiedActivity extends BaseActivity {

	/**
	 * The static cache is shared by every instance of this activity in the process; 0 means
	 * nothing has been loaded yet.
	 */
	private static long lastQueryContacterAt = 0L;
	private static List<Long> lastQueryContacterResult;

	private EditText realNameView;
	private EditText remarkView;
	private TextView selectContacterBtn;
	private ArrayList<String> contacterIdList;
	private TextView certifiedContentCountView;
	/**
	 * The ? is replaced by the remark's length, so a 12-character remark shows (12/50).
	 */
	private String contentCount = "<font color=\"#ff6f00\">(?/50)</font>";
	private ArrayList<String> contactsFilter;

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The regex [?] is a character class, so it matches a literal question mark.
			String str = contentCount.replaceAll("[?]", "" + s.length());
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
	public void initView() {
		// back button
		findViewById(R.id.guarantee_certified_return_btn).setOnClickListener(this);

		// read from memory cache, if not exist, load it from server
		if (System.currentTimeMillis() - lastQueryContacterAt <= 60 * 1000 && lastQueryContacterResult != null) {
			findViewById(R.id.progressContainer).setVisibility(View.GONE);
			onContacterReady(lastQueryContacterResult);
		} else {
			GuaranteeService.getInstance().loadCanGuaranteeContacters(this, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					findViewById(R.id.progressContainer).setVisibility(View.GONE);
					// On failure it returns before onContacterReady, so the form buttons get no
					// listeners and the view fields stay null.
					if (result != CallbackResult.SUCCESS) {
						ToastUtil.showToast(GuaranteeCertifiedActivity.this, getString(R.string.load_data_error));
						return;
					}
					// set cache, callback ui
					lastQueryContacterAt = System.currentTimeMillis();
					lastQueryContacterResult = (List<Long>) obj[0];
					onContacterReady(lastQueryContacterResult);
				}
			});
		}

	}

	private void onContacterReady(List<Long> ids) {
		// The ids are turned into strings because they are passed as a string-list extra to the
		// contact picker; a null list gives an empty filter.
		contactsFilter = new ArrayList<String>();
		if (ids != null) {
			// covert contact id to string format
			for (Long id : ids) {
				contactsFilter.add(String.valueOf(id));
			}
		}
		findViewById(R.id.goSendSubmitBtn).setOnClickListener(this);
		realNameView = (EditText) findViewById(R.id.certifiedRealname);
		remarkView = (EditText) findViewById(R.id.certifiedRemark);
		selectContacterBtn = (TextView) findViewById(R.id.certifiedSelectContectBtn);
		selectContacterBtn.setOnClickListener(this);
		findViewById(R.id.certifiedDeleteContactBtn).setOnClickListener(this);
		remarkView.addTextChangedListener(watcher);
		certifiedContentCountView = (TextView) findViewById(R.id.certifiedContentCount);
		// Shows (0/50) before any text is typed; after that, the watcher keeps the count in step.
		String str = contentCount.replace("?", "0");
		certifiedContentCountView.setText(Html.fromHtml(str));
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.guarantee_certified_return_btn:
			finish();
			break;
		case R.id.certifiedSelectContectBtn:
			Intent intent = new Intent(this, SelectContactActivity.class);
			// The picker is limited to one choice and to the cached ids, and request code 3 is
			// what onActivityResult matches.
			intent.putExtra("SELECT_LIMIT", 1);
			intent.putStringArrayListExtra("INCLUDE_CONTACTS", contactsFilter);
			startActivityForResult(intent, 3);
			break;
		case R.id.certifiedDeleteContactBtn:
			deleteContact();
			break;
		case R.id.goSendSubmitBtn:
			String realName = realNameView.getText().toString();
			if (StringUtil.isEmpty(realName)) {
				ToastUtil.showToast(this, "请输入真实姓名");
				break;
			}
			// Needs exactly one chosen id. After deleteContact the list is empty, so a submit is
			// turned away until a contact is picked again.
			if (contacterIdList != null && contacterIdList.size() == 1) {
				sendGuarantee();
			} else {
				ToastUtil.showToast(this, "请选择一位担保人进行担保!");
			}
			break;
		default:
			break;
		}
	}

	private void sendGuarantee() {
		GuaranteeService.getInstance().sendGuaranteeRequest(this, realNameView.getText().toString(),
				contacterIdList.get(0), remarkView.getText().toString(), new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						if (result != CallbackResult.SUCCESS) {
							// On failure the first argument is taken as a server message, with the
							// generic load error used when it is null.
							String errorMessage = (String) obj[0];
							if (errorMessage == null) {
								errorMessage = getString(R.string.load_data_error);
							}
							ToastUtil.showToast(GuaranteeCertifiedActivity.this.mContext, errorMessage);
							return;
						}
						AlertDialog d = DialogFactory.ToastDialog(GuaranteeCertifiedActivity.this, "发送成功",
								"发送成功，等待担保人进行确认！", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								});
						// Back cannot dismiss the dialog, so the screen closes only through its
						// button.
						d.setCancelable(false);
					}
				});
	}

	/**
	 * Clears both the stored id and the shown name; the list may still be null if nothing was ever
	 * picked.
	 */
	private void deleteContact() {
		if (contacterIdList != null) {
			contacterIdList.clear();
		}
		selectContacterBtn.setText("");
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_guarantee_certified;
	}

	/*
	 * 接收选择担保人页面返回的担保人
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 3 with RESULT_OK updates the selection; a cancelled picker keeps the
		// previous one.
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			contacterIdList = data.getStringArrayListExtra("idList");
			selectContacterBtn.setText(data.getStringExtra("contacterNames"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
