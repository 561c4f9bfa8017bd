/*
 * Collects a new user's nickname, sex, birthday, profession and optional portrait, then posts them
 * through AbstractMIMEHttpPostAsyncTask to regeditImproveUrl. The nickname is prefilled from the
 * "nickname" extra and male is preselected. Submit checks the nickname, sex and birthday in turn,
 * then disables itself and starts the upload. Success opens WelcomeActivity and finishes; failure
 * shows a message and re-enables submit. Skip opens WelcomeActivity without posting.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.Constants;

public class UserInfoImproveActivity extends BaseActivity {
	private DatePickerDialog datePickerDialog;
	private RadioGroup sex;

	/**
	 * Request code for SelectImageActivity, matched in onActivityResult.
	 */
	private static final int SELECT_PORTRAIT_CODE = 10;
	private List<NameValuePair> userInfoParams;
	/**
	 * Date the picker opens on; the month counts from 0, as DatePickerDialog does.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private EditText nickname;// 昵称
	private EditText birthday;// 生日
	private ImageView portrait;// 图片
	private LinearLayout portraitLayout;// 图片布局
    private TextView userInfoBirthdayCtl;// 生日控件
    private Spinner userInfoJob;// 职业
	private Button submit;
	private Button skip;

	/**
	 * Null until a portrait is picked; only then is the "upload" parameter sent.
	 */
	private Uri photoUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These setup calls use views assigned in initView, so they stay after super.onCreate.
		setJobSelecters();
		initDatePick();
		setSubmitOnClickListen();
		setSkipOnClickListen();
	}

	@Override
	public void initView() {
		userInfoJob = (Spinner) findViewById(R.id.userInfoJob);
		submit = (Button) findViewById(R.id.userInfoSubmit);
		skip = (Button) findViewById(R.id.userInfoSkip);
		nickname = (EditText) findViewById(R.id.userInfoNickName);
		sex = (RadioGroup) findViewById(R.id.userInfoSex);
		// Male is preselected, so checkSex fails only if no button ends up checked.
		sex.check(R.id.userInfoSexM);
		birthday = (EditText) findViewById(R.id.userInfoBirthday);
		portraitLayout = (LinearLayout) findViewById(R.id.portraitLayout);
		portraitLayout.setOnClickListener(this);
		portrait = (ImageView) findViewById(R.id.portrait);
		userInfoBirthdayCtl = (TextView) findViewById(R.id.userInfoBirthdayCtl);
		
		Intent intent = getIntent();
		nickname.setText(intent.getStringExtra("nickname"));
	}

	private void setJobSelecters() {
		// The spinner shows Constants.JOBS, and the selected item's toString is sent as
		// profession.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.list_item_profession_selector, Constants.JOBS);
		userInfoJob.setAdapter(adapter);
	}

	private void setSubmitOnClickListen() {
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks short-circuit, so only the first failing one shows its tip.
				if (!checkNickName() || !checkSex() || !checkBirthday()) {
					return;
				}
				// Stays disabled while the request runs and is re-enabled only on failure in
				// onPostExecute.
				submit.setEnabled(false);
				improveUserInfoTask();
			}

		});
	}
	
	private void setSkipOnClickListen() {
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(UserInfoImproveActivity.this, WelcomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private boolean checkNickName() {
		if (nickname == null
				|| nickname.getText().toString().length() == 0) {
			showTip("请输入昵称");
			return false;
		}
		return true;
	}

	private boolean checkSex() {
		// With nothing checked, the id is -1 and findViewById returns null, which triggers the
		// tip.
		RadioButton sexButton = (RadioButton) findViewById(sex.getCheckedRadioButtonId());
		if (sexButton == null) {
			showTip("请选择性别");
			return false;
		}
		return true;
	}

	private boolean checkBirthday() {
		if (birthday == null
				|| birthday.getText().toString().length() == 0) {
			showTip("请选择生日");
			return false;
		}
		return true;
	}
	
	protected void showTip(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void initDatePick() {
		userInfoBirthdayCtl.setOnClickListener(this);
		mYear = 1990;
		// Month index 0 is the first month of the year.
		mMonth = 0;
		mDay = 1;
	}

	@SuppressLint("NewApi") 
	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
			case R.id.userInfoBirthdayCtl:
				// Built once from the initial fields; later clicks reuse the same dialog.
				if (datePickerDialog == null) {
					datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				}
				datePickerDialog.show();
				break;
			case R.id.portraitLayout:
				Intent selectImageIntent = new Intent(this, SelectImageActivity.class);
				startActivityForResult(selectImageIntent, SELECT_PORTRAIT_CODE);
				break;

			default:
				break;
		}
	}
	@Override
	protected int getContentView() {
		return R.layout.activity_user_improve;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == SELECT_PORTRAIT_CODE) {
			if (data == null) {
				Toast.makeText(this, "选择图片出错", Toast.LENGTH_LONG).show();
				return;
			}
			// SelectImageActivity returns the image Uri under MediaStore.EXTRA_OUTPUT; a missing
			// intent or Uri shows the same error toast.
			photoUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (photoUri == null) {
				Toast.makeText(this, "选择图片出错", Toast.LENGTH_LONG).show();
				return;
			} else {
				YGMApplication.displayNormalImage("file://" + photoUri.getPath(), portrait);
			}

		}
	}
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	            public void onDateSet(DatePicker view, int year, 
	                                  int monthOfYear, int dayOfMonth) {
	            	mYear = year;
	            	mMonth = monthOfYear;
	            	mDay = dayOfMonth;
	            	// The month is shifted to 1-based and single digits are zero-padded, so
	            	// monthOfYear 2 and dayOfMonth 7 give the suffix -03-07.
	            	String date = mYear + "-" + (mMonth + 1 < 10 ? ("0" + (mMonth+1)):(mMonth+1)) + "-" + (mDay < 10 ? ("0"+mDay) : mDay);
	        		// The string goes both into the birthday field, which is validated and sent,
	        		// and into the visible label.
	        		birthday.setText(date);
	        		userInfoBirthdayCtl.setText(date);
	            }
	        };

	 private void improveUserInfoTask() {
			AbstractMIMEHttpPostAsyncTask userInfoTask = new AbstractMIMEHttpPostAsyncTask(this) {

				@Override
				protected List<NameValuePair> getRequestParams() {
					// A new list is built on each call, so repeated submits do not pile up
					// parameters.
					userInfoParams = new ArrayList<NameValuePair>();
					userInfoParams.add(new BasicNameValuePair("nickname", nickname.getText().toString()));
					
					userInfoParams.add(new BasicNameValuePair("profession", userInfoJob.getSelectedItem().toString()));
					
					RadioButton sexButton = (RadioButton) findViewById(sex.getCheckedRadioButtonId());
					
					// The label 男 becomes "1" and 女 becomes "0"; any other label text is sent
					// unchanged.
					String sex = sexButton.getText().toString();
					if ("男".equals(sex)) {
						sex = "1";
					} else if ("女".equals(sex)) {
						sex = "0";
					}

					userInfoParams.add(new BasicNameValuePair("sex", sex));
					userInfoParams.add(new BasicNameValuePair("birthday", birthday.getText().toString()));
					
					if (photoUri != null) {
						userInfoParams.add(new BasicNameValuePair("upload", photoUri.getPath()));
					}

					return userInfoParams;
				}

				@Override
				protected int getUrlResource() {
					return R.string.regeditImproveUrl;
				}

				@Override
				protected List<NameValuePair> getDefinedHttpRequestHeader() {
					return null;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					if (result != RESULT_SUCCESS) {
						if (errorResponse != null 
								&& errorResponse.getMessage() != null
								&& errorResponse.getMessage().trim().length() > 0) {
						// A non-blank server message is appended in parentheses; otherwise the
						// plain failure text is shown.
						showTip("用户信息保存失败(" + errorResponse.getMessage() + ")");
						}else {
							showTip("用户信息保存失败");
						}
						submit.setEnabled(true);
					} else {
						showTip("用户信息保存成功");
						Intent intent = new Intent(UserInfoImproveActivity.this, WelcomeActivity.class);
						startActivity(intent);
						// Finishing removes the form, so Back does not return to it.
						finish();
					}
				}

			};
			
				userInfoTask.execute();
		}
}
