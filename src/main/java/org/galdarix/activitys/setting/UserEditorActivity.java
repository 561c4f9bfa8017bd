/*
 * Shows the logged-in user's profile and lets the user edit it one field at a time. Each row opens
 * a sub-activity, a single-choice dialog or a date picker. Each accepted change is sent to the
 * server through modifyUser, written into the in-memory UserInfo and then copied to shared
 * preferences by updateSp. The screen is first filled from the UserInfo passed in the launching
 * intent, then filled again when reloadUserData's asynchronous fetch returns a fresh copy.
 */
package org.galdarix.activitys.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectSchoolActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserModifyService;
import org.galdarix.service.UserService;

/**
 * 
 * @note 用户信息编辑类
 */
public class UserEditorActivity extends BaseActivity implements OnDateSetListener{
	// 个人头像
	private LinearLayout portraitItem;
	private ImageView uePortrait;

	// 昵称
	private LinearLayout nicknameItem;
	private TextView ueNickname;

	// 签名
	private LinearLayout descripteItem;
	private TextView ueDescription;

	// 邮箱
	private LinearLayout emailItem;
	private TextView ueEmail;

	// 性别
	private LinearLayout sexItem;
	private TextView ueSex;

	// 职业
	private LinearLayout professionItem;
	private TextView ueProfession;

	// 学校
	private LinearLayout schoolItem;
	private TextView ueSchool;
	
	// 公司
	private LinearLayout companyItem;
	private TextView ueCompany;
	
	// 生日
	private LinearLayout birthdayItem;
	private TextView ueBirthday;
	
	// 大学入学年份
	private LinearLayout collegeTimeItem;
	private TextView ueCollegeTime;
	
	// 真实姓名
	private LinearLayout realnameItem;
	private TextView ueRealname;
	
	// 身份认证
	private TextView ueIdVerify;
	
	// 返回键
	private TextView userEditorReturnBut;
	
	/**
	 * Current profile, replaced wholesale by reloadUserData; every handler reads and mutates this
	 * instance, and updateSp persists it.
	 */
	private UserInfo user;
	/**
	 * Set on the first onDateSet after the birthday picker is shown and cleared on each click of
	 * the row, so only one date per showing is acted on.
	 */
	private boolean birthdayCon =false;
	/**
	 * Same one-shot guard for the college picker; it is cleared on each row click and after a
	 * confirmed choice.
	 */
	private boolean colleageTimeCon =false;
	private DatePickerDialog datePickDialog;
	private DatePickerDialog collegeDatePickDialog;
	
	// 安全设置
	private LinearLayout modifyPwdItem;
	// 所在地区
	private LinearLayout addressItem;
	
	// 所在地区
	private TextView ueAddress;
	
	/**
	 * Request codes that route each sub-activity's result to its branch in onActivityResult.
	 */
	private static final int SELECT_IMAGE_REQUEST_CODE = 100;
	private static final int UPDATE_ITEM_REQUEST_CODE = 200;
	private static final int SELECT_SCHOOL_REQUEST_CODE = 300;
	
	/**
	 * Full timestamp format used for dates sent to the server; only the date part is shown for
	 * birthdays.
	 */
	private SimpleDateFormat sdf;
	
	// 默认生日
	private final static GregorianCalendar DEFAULT_BIRTHDAY = new GregorianCalendar(1990, 1, 1);
	
	/**
	 * Icon address passed to displayIcon; it stays null until reloadUserData computes it or a new
	 * image is picked.
	 */
	private String iconUrl;
	
	private UserModifyService userModifyService;

	@Override
	public void initView() {
		
		uePortrait = (ImageView) findViewById(R.id.ue_portrait);
		ueNickname = (TextView) findViewById(R.id.ue_nickname);
		ueDescription = (TextView) findViewById(R.id.ue_description);
		ueEmail = (TextView) findViewById(R.id.ue_email);
		ueSex = (TextView) findViewById(R.id.ue_sex);
		ueProfession = (TextView) findViewById(R.id.ue_profession);
		ueSchool = (TextView) findViewById(R.id.ue_school);
		ueCompany = (TextView) findViewById(R.id.ue_company);
		ueBirthday = (TextView) findViewById(R.id.ue_birthday);
		ueCollegeTime = (TextView) findViewById(R.id.ue_college_time);
		ueRealname = (TextView) findViewById(R.id.ue_realname);
		ueIdVerify = (TextView) findViewById(R.id.ue_identity_verification);
		userEditorReturnBut = (TextView) findViewById(R.id.user_editor_return_but); 
		ueAddress = (TextView) findViewById(R.id.ue_address);
		
		portraitItem = (LinearLayout) findViewById(R.id.ue_portrait_item);
		nicknameItem = (LinearLayout) findViewById(R.id.ue_nickname_item);
		descripteItem = (LinearLayout) findViewById(R.id.ue_description_item);
		emailItem = (LinearLayout) findViewById(R.id.ue_email_item);
		sexItem = (LinearLayout) findViewById(R.id.ue_sex_item);
		professionItem = (LinearLayout) findViewById(R.id.ue_profession_item);
		schoolItem = (LinearLayout) findViewById(R.id.ue_school_item);
		companyItem = (LinearLayout) findViewById(R.id.ue_company_item);
		birthdayItem = (LinearLayout) findViewById(R.id.ue_birthday_item);
		collegeTimeItem = (LinearLayout) findViewById(R.id.ue_college_time_item);
		realnameItem = (LinearLayout) findViewById(R.id.ue_realname_item);
		modifyPwdItem = (LinearLayout) findViewById(R.id.ue_modify_pwd_item);
		addressItem = (LinearLayout) findViewById(R.id.ue_address_item);
		
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		

		userModifyService = UserModifyService.getInstance();
		
		// The extra must hold a UserInfo, because setUserInfo and bindEvent dereference user
		// before the reload callback can replace it.
		user = (UserInfo)getIntent().getSerializableExtra("user");

		// The fetch is asynchronous, so the calls below run first, using the intent's copy.
		reloadUserData();
		setUserInfo();
		bindEvent();
		// The pickers take their initial dates from the intent's user, so a reloaded birthday or
		// college time does not move them.
		initDatepickerDialog();
		initCollegeDatepickerDialog();
	}
	
	/**
	 * Redraws every field from user; this is called again after each local change so dependent
	 * views stay consistent.
	 */
	private void setUserInfo() {
		YGMApplication.displayIcon(iconUrl, uePortrait);
		ueNickname.setText(user.getUserName());
		ueDescription.setText(user.getDescription());
		ueEmail.setText(user.getEmail());
		// Sex 1 is shown as 男 and any other value as 女.
		ueSex.setText(1 == user.getSex() ? "男" : "女");
		ueProfession.setText(user.getOccupation());
		ueSchool.setText(user.getSchool());
		ueCompany.setText(user.getCompany());
		ueCollegeTime.setText(user.getCollegeTime() == null ? ""
				: new SimpleDateFormat("yyyy年", Locale.US).format(user.getCollegeTime()));
		ueBirthday.setText(user.getBirthday() == null ? ""
				: new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(user.getBirthday()));
		
		// A certified user sees the real name instead of the verification prompt.
		if(FlagUtil.isMatch(FlagUtil.CERTIFIED, user.getFlag())){
			ueRealname.setText(user.getRealName());
			ueRealname.setVisibility(View.VISIBLE);
			ueIdVerify.setVisibility(View.GONE);
		}else{
			ueRealname.setVisibility(View.GONE);
			ueIdVerify.setVisibility(View.VISIBLE);
		}
		ueIdVerify.setText(FlagUtil.isMatch(FlagUtil.CERTIFIED,user
				.getFlag()) ? R.string.already_id_verify
				: R.string.apply_id_verify);
		ueAddress.setText(user.getAddress());
		
	}

	/**
	 * Clicks are bound once from the intent's user, so these two conditions are not re-checked
	 * after reloadUserData.
	 */
	private void bindEvent() {
		userEditorReturnBut.setOnClickListener(this);
		portraitItem.setOnClickListener(this);
		nicknameItem.setOnClickListener(this);
		descripteItem.setOnClickListener(this);
		emailItem.setOnClickListener(this);
		sexItem.setOnClickListener(this);
		professionItem.setOnClickListener(this);
		schoolItem.setOnClickListener(this);
		companyItem.setOnClickListener(this);
		// College time can be set only once; when a value already exists the row gets no listener.
		if(user.getCollegeTime() == null) {
			collegeTimeItem.setOnClickListener(this);
		}
		birthdayItem.setOnClickListener(this);
		// Certified users cannot reopen the certification flow from the real-name row.
		if(!FlagUtil.isMatch(FlagUtil.CERTIFIED, user.getFlag()))
			realnameItem.setOnClickListener(this);
		modifyPwdItem.setOnClickListener(this);
		addressItem.setOnClickListener(this);
	}

	/**
	 * Dispatches by view id for the rows registered in bindEvent; ids not listed fall through to
	 * default and do nothing.
	 */
	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.user_editor_return_but:
			finish();
			break;
		case R.id.ue_portrait_item:
			Intent intent = new Intent(this, SelectImageActivity.class);
			startActivityForResult(intent, SELECT_IMAGE_REQUEST_CODE);
			break;
		case R.id.ue_nickname_item:
			intent = new Intent(this, UserItemEditorActivity.class);
			intent.putExtra("item", "nickname");
			intent.putExtra("value", ueNickname.getText().toString());
			startActivityForResult(intent, UPDATE_ITEM_REQUEST_CODE);
			break;
		case R.id.ue_description_item:
			intent = new Intent(this, UserItemEditorActivity.class);
			intent.putExtra("item", "description");
			// Description and address are read from user rather than from the TextView, so null is
			// sent as an empty string.
			intent.putExtra("value", user.getDescription() == null ? "" : user.getDescription());
			startActivityForResult(intent, UPDATE_ITEM_REQUEST_CODE);
			break;
		case R.id.ue_email_item:
			intent = new Intent(this, UserItemEditorActivity.class);
			intent.putExtra("item", "email");
			intent.putExtra("value", ueEmail.getText().toString());
			startActivityForResult(intent, UPDATE_ITEM_REQUEST_CODE);
			break;
		case R.id.ue_sex_item:
			new AlertDialog.Builder(this)
				.setTitle("性别")
				.setSingleChoiceItems(new String[]{"男", "女"},
							1 == user.getSex() ? 0 : 1,new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ueSex.setText(which == 0 ? "男" :"女");
									// 0 选项为男 (1)，其余为女 (0)
									int sex = which == 0 ? 1 : 0;
									// The server is called only when the choice differs, and local
									// state is changed without waiting for a reply.
									if(sex != user.getSex()) {
										modifyUser("sex",String.valueOf(sex),null);
										user.setSex(sex);
										setUserInfo();
										updateSp();
									}
									dialog.dismiss();
								}
							})
				.setNegativeButton("取消", null).show();
			break;
		case R.id.ue_profession_item:
			// Pre-selected index in Constants.JOBS; it stays 0 when the occupation is null or not
			// in the list.
			int profession = 0;
			String prof=user.getOccupation();
			if(prof != null){
				int i =Arrays.asList(Constants.JOBS).indexOf(prof);
				if(i != -1)
					profession = i;
			}
			
			new AlertDialog.Builder(this)
				.setTitle("职业")
				.setSingleChoiceItems(Constants.JOBS, profession,new DialogInterface.OnClickListener(){
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String profession = Constants.JOBS[which]; 
									ueProfession.setText(profession);
									if(!profession.equals(user.getOccupation())) {
										modifyUser("occupation",profession,null);
										user.setOccupation(profession);
										setUserInfo();
										updateSp();
									}
									dialog.dismiss();
								}
							}
					
				)
				.setNegativeButton("取消", null).show();
			break;
		case R.id.ue_school_item:
			intent = new Intent(this, SelectSchoolActivity.class);
			startActivityForResult(intent, SELECT_SCHOOL_REQUEST_CODE);
			break;
		case R.id.ue_college_time_item:
			// Resetting the guard before showing lets the next onDateSet through.
			colleageTimeCon = false;
			collegeDatePickDialog.show();
			break;
		case R.id.ue_company_item:
			intent = new Intent(this, UserItemEditorActivity.class);
			intent.putExtra("item", "company");
			intent.putExtra("value", ueCompany.getText().toString());
			startActivityForResult(intent, UPDATE_ITEM_REQUEST_CODE);
			break;
		case R.id.ue_realname_item:
			intent = new Intent(this, CertifiedMethodActivity.class);
			startActivity(intent);
			break;
		case R.id.ue_birthday_item:
			birthdayCon = false;
			datePickDialog.show();
			break;
		case R.id.ue_address_item:
			intent = new Intent(this, UserItemEditorActivity.class);
			intent.putExtra("item", "address");
			intent.putExtra("value", user.getAddress() == null ? "" : user.getAddress());
			startActivityForResult(intent, UPDATE_ITEM_REQUEST_CODE);
			break;
		case R.id.ue_modify_pwd_item:
			// No value is passed; the password result has no branch in onActivityResult, so only
			// updateSp runs.
			intent = new Intent(this, UserItemEditorActivity.class);
			intent.putExtra("item", "password");
			startActivityForResult(intent, UPDATE_ITEM_REQUEST_CODE);
			break;
			default:break;
		}

	}

	private void initDatepickerDialog() {
		Date date = user.getBirthday();
		// Cloned so that setTime does not change the shared static; month index 1 is February in
		// Calendar, so the picker opens at 1 February 1990 when no birthday is stored.
		Calendar cal = (Calendar) DEFAULT_BIRTHDAY.clone();
		if(date != null) {
			cal.setTime(date);
		}
	
		datePickDialog = new DatePickerDialog(this, this,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
	}
	
	private void initCollegeDatepickerDialog() {
		Date date = user.getCollegeTime();
		
		// The default is overwritten in both branches, so this picker opens at the stored college
		// time or at today.
		Calendar cal = (Calendar) DEFAULT_BIRTHDAY.clone();
		if(date != null) {
			cal.setTime(date);
		}else{
			cal.setTime(new Date());
		}
	
		collegeDatePickDialog = new DatePickerDialog(this, new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, final int year, int monthOfYear,
					int dayOfMonth) {
				if(!colleageTimeCon)
				{
					colleageTimeCon = true;	
					final Calendar cal = Calendar.getInstance();
					// (monthOfYear + 1) - 1 equals monthOfYear, and both the picker and Calendar
					// use 0-based months; picking 2008-09-01 sets month 8 at 00:00:00.
					cal.set(year,(monthOfYear + 1) - 1,dayOfMonth,0, 0,0);
					
					new AlertDialog.Builder(UserEditorActivity.this)
					.setMessage("大学入学年份一旦设置后将不可更改哦，请根据实际情况填写!")
					.setTitle("设置入学年份")
					.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					})
					.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							ueCollegeTime.setText(String.valueOf(year) + "年");
							modifyUser("collegeTime",sdf.format(cal.getTime()), null);
							user.setCollegeTime(cal.getTime());
							updateSp();
							// Removing the listener makes the year read-only for the rest of this
							// screen's life, matching the warning message.
							collegeTimeItem.setOnClickListener(null);
							colleageTimeCon = false;
							dialog.cancel();
						}
					})
					.show();
				}
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Cancelled or failed results are ignored, so data is non-null in each branch below only
		// when the caller set it.
		if(resultCode == RESULT_OK) {
			if(requestCode == SELECT_IMAGE_REQUEST_CODE){
				// The image picker returns the saved file's Uri under EXTRA_OUTPUT; its path is
				// shown at once and also uploaded.
				Uri outputUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				YGMApplication.displayIconByConsider("file://" + outputUri.getPath(), uePortrait);
				// The key "upload" makes modifyUser add uploadImageType=icon.
				modifyUser("upload",outputUri.getPath(),null);
				
				// The local file address becomes the icon id stored in preferences.
				iconUrl = "file://"+outputUri.getPath();
				user.setIconId(iconUrl);
				updateSp();
				
			}else if(requestCode == SELECT_SCHOOL_REQUEST_CODE) {
				String name = data.getStringExtra("value");
				// A missing schoolId extra sends "0"; the displayed and stored school is the
				// returned name.
				modifyUser("schoolId", String.valueOf(Long.valueOf(data.getLongExtra("schoolId",0))), null);
				ueSchool.setText(name);
				user.setSchool(name);
				updateSp();
			}else if(requestCode == UPDATE_ITEM_REQUEST_CODE) {
				String item = data.getStringExtra("item");
				String name = data.getStringExtra("value");
				// Unknown items, such as password, change no field, but updateSp still runs.
				if("nickname".equals(item)) {
					ueNickname.setText(name);
					user.setUserName(name);
				}else if("email".equals(item)) {
					ueEmail.setText(name);
					user.setEmail(name);
				}else if("company".equals(item)) {
					ueCompany.setText(name);
					user.setCompany(name);
				}else if("description".equals(item)) {
					ueDescription.setText(name);
					user.setDescription(name);
				}else if("address".equals(item)){
					ueAddress.setText(name);
					user.setAddress(name);
				}
				updateSp();
			}
		}
		
		
	}
	
	/**
	 * 用户资料修改方法
	 * @param key   键
	 * @param value 值
	 * @param callback 回调，可为 null
	 */
	private void modifyUser(String key, String value, LoadCallback callback) {
		// Sends one key/value pair; uploads also carry the image type. Only the birthday path
		// passes a callback; the other callers pass null and update local state themselves.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(key, value));
		if("upload".equalsIgnoreCase(key)){
			params.add(new BasicNameValuePair("uploadImageType", "icon"));
		}
		userModifyService.modifyUser(this, params, callback);
	}
	
	
	@Override
	public void onDateSet(DatePicker view, final int year, int monthOfYear,
			int dayOfMonth) {
	    // Ignores repeat calls until the birthday row is clicked again, which resets birthdayCon.
	    if(!birthdayCon)
		{
		    birthdayCon = true;	
			final Calendar cal = Calendar.getInstance();
			cal.set(year,(monthOfYear + 1) - 1,dayOfMonth,0, 0,0);
			// E.g. 2000-03-15 formats as "2000-03-15 00:00:00"; the text before the space is
			// shown.
			final String dateStr = sdf.format(cal.getTime());
			ueBirthday.setText(dateStr.split(" ")[0]);
			modifyUser("birthday",dateStr,new LoadCallback(){

				@Override
				public void execute(CallbackResult result, Object... obj) {
					// Unlike the other fields, the birthday is written to user and preferences
					// only inside the callback.
					user.setBirthday(cal.getTime());
					setUserInfo();
					updateSp();
				}
				});
		    }
		
		
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_user_editor;
	}


	/**
	 * 
	 * 重新加载用户信息
	 *
	 */
	public void reloadUserData(){
		// Runs asynchronously; the progress bar stays visible until the callback hides it.
		UserService.getInstance(getApplication()).getLoginUserDetail(this,new LoadCallback() {
			
			@Override
			public void execute(CallbackResult result, Object... obj) {
				// The first callback argument is taken as the fresh UserInfo and replaces the
				// intent's copy.
				UserEditorActivity.this.user = (UserInfo) obj[0];
				// Builds the icon address with the "_42x42" suffix before setUserInfo displays it.
				iconUrl= ImageUtil.getImageUrl(user.getIconId(), "_42x42",UserEditorActivity.this);
				setUserInfo();
				
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * Overwrites the cached user in shared preferences with the whole current object.
	 */
	private void updateSp() {
		SharePreferenceUtil.getInstance(getApplication()).setUser(user);
	}
	
}
