/*
 * Edits one text property of a group. The key extra picks which item row and EditText are shown,
 * value pre-fills the field, and auth decides whether the OK button is offered. On OK the key and
 * edited text go to GroupService.modifyGroup; when its callback fires, the key and value are
 * returned as RESULT_OK and the screen finishes. GroupSetActivity starts this screen and applies
 * the returned value.
 */
package org.galdarix.activitys.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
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
import org.galdarix.service.CallbackResult;
import org.galdarix.service.GroupService;
import org.galdarix.service.LoadCallback;

public class GroupItemSetActivity extends BaseActivity implements TextWatcher {

	private TextView groupItemSetReturnBtn;
	private TextView groupItemSetOkBtn;
	private EditText editView;

	/**
	 * Names both the view ids looked up below and the request parameter sent on OK; without it
	 * initView binds nothing.
	 */
	private String key;
	private String auth;
	private String value;
	private ProgressDialog progressDialog;

	private GroupService groupModifyService;

	@Override
	protected int getContentView() {
		return R.layout.activity_group_item_set;
	}

	@Override
	public void initView() {
		Intent intent = getIntent();
		key = intent.getStringExtra("key");
		if (key != null) {
			value = intent.getStringExtra("value");
			auth = intent.getStringExtra("auth");

			// item layout
			int layoutResId = mContext.getResources().getIdentifier(
					"gs_" + key + "_item", "id", "org.galdarix");
			((LinearLayout) findViewById(layoutResId)).setVisibility(View.VISIBLE);

			// editView
			int editResId = mContext.getResources().getIdentifier(
					"gs_" + key, "id", "org.galdarix");
			// Views are found by name: key "name" shows gs_name_item and edits gs_name in package
			// org.galdarix. getIdentifier gives 0 when no such id exists.
			editView = (EditText) findViewById(editResId);
			editView.setText(value);
			editView.addTextChangedListener(this);
			
			groupItemSetReturnBtn = (TextView) findViewById(R.id.group_item_set_return_btn);
			groupItemSetReturnBtn.setOnClickListener(this);
			groupItemSetReturnBtn.setText(getItemTitle());
			
			groupItemSetOkBtn = (TextView) findViewById(R.id.group_item_set_ok_btn);
			// Only ADMIN or MASTER get a listener on OK; for others the button is hidden, so the
			// field can be read but not submitted.
			if ("ADMIN".equals(auth) || "MASTER".equals(auth)) {
				groupItemSetOkBtn.setOnClickListener(this);
			} else {
				groupItemSetOkBtn.setVisibility(TextView.GONE);
			}
			
			groupModifyService = GroupService.getInstance();
		}
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.group_item_set_return_btn:
			finish();
			break;
		case R.id.group_item_set_ok_btn:
			// Shadows the field of the same name; it is final so the callback can return the
			// edited text.
			final String value = editView.getText().toString();
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// The key is the parameter name, so editing the description sends description=<text>.
			pairs.add(new BasicNameValuePair(key, value));
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
			groupModifyService.modifyGroup(this, pairs, new LoadCallback() {

				@Override
				public void execute(CallbackResult result, Object... obj) {
					// Closes the progress dialog and hands the key and new text back so the caller
					// can update its display.
					progressDialog.dismiss();
					Intent intent = new Intent();
					intent.putExtra("key", key);
					intent.putExtra("value", value);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			break;
		}
	}

	/**
	 * 获取标题
	 */
	private int getItemTitle() {
		// Maps the key to a title resource: name, description or announcement; any other key gives
		// 0.
		return "name".equals(key) ? R.string.group_name : 
			"description".equals(key) ? R.string.group_description: 
				"announcement".equals(key) ? R.string.group_announcement : 
					0;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit enables the OK button.
		groupItemSetOkBtn.setEnabled(true);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
