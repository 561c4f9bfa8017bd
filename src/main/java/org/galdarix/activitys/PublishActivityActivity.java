/*
 * Collects the form for a new group activity, then posts it as name/value pairs through
 * PublishActivityService. initView fills the form with defaults and wires the controls to the
 * shared click handler doOnClick or to onCheckedChanged, then starts one location fix that seeds
 * both defaultLocation and selectedLocation. Date and time dialogs edit three Calendar fields and
 * rewrite their text views, but submission reads the text views, not the Calendars. The place
 * picker, image picker and image preview report back through onActivityResult, which keeps
 * imageUris and the thumbnail row in step. Submission is refused until the first location fix has
 * arrived.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.location.BDLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.Location;
import org.galdarix.common.Constants;
import org.galdarix.common.location.LocationProvider;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.UserGroupManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.PublishActivityService;

/**
 * 发布活动Activity
 * 
 * 
 */
public class PublishActivityActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Chooses between joining directly and joining by prepayment; at submit it becomes
	 * activity.needPrepay.
	 */
	RadioGroup applyTypeGroup;
	RadioGroup applyUnitGroup;// 报名单位
	RadioGroup auditGroup;// 是否审核
	RadioGroup needContactGroup;// 是否需要联系方式
	RadioGroup needRealNameGroup;// 是否需要实名认证
	TextView selectPlaceLocation;// 设置活动举办地点
	private EditText selectPlaceNameText;// GPS定位地点名称
	/**
	 * Set once from the first location fix; the delete-place button restores selectedLocation to
	 * it.
	 */
	Location defaultLocation;
	/**
	 * Null until the first fix arrives, which blocks both the place picker and submission.
	 */
	Location selectedLocation;

	View selectAuditLayout;
	View selectApplyUnitLayout;
	View inputScoreLayout;
	View inputMoneyLayout;

	TextView startDatePicker, startTimePicker;
	TextView endDatePicker, endTimePicker;
	TextView applyEndDatePicker, applyEndTimePicker;

	TextView activityBodyText;// 活动详细描述
	TextView inputMoneyText;// 输入金额
	TextView inputScoreText;// 输入积分
	TextView applyNumberMaxText;// 报名最大人数
	TextView activityTopicText;// 活动主题

	/**
	 * Edited in place by the date and time listeners, so each dialog reopens at the last value
	 * picked.
	 */
	Calendar startDate = Calendar.getInstance();
	Calendar endDate = Calendar.getInstance();
	Calendar applyEndDate = Calendar.getInstance();

	/**
	 * Display formats; submit joins the date and time texts with a space and appends ":00", giving
	 * yyyy-MM-dd HH:mm:00.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINESE);
	SimpleDateFormat tf = new SimpleDateFormat("HH:mm",
			Locale.CHINESE);

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by these and by Constants.Extra.RETURN_RESULT_DELETE_IMAGE.
	 */
	private static final int SELECT_PLACE = 2;

	private LinearLayout newsImageContainer;
	private ImageButton newsSelectImageBtn;
	/**
	 * Every thumbnail gets this same id, so doOnClick sends a tap on any thumbnail to
	 * showBigImage.
	 */
	private static final int IMAGE_VIEW_ID = 1;
	private static final int SELECT_PIC_BY_PICK_PHOTO = 0;

	/**
	 * Kept index-aligned with the thumbnails in newsImageContainer, which sit before its last
	 * child, the add-image button; deletion relies on that alignment.
	 */
	private List<Uri> imageUris = new ArrayList<Uri>();
	/**
	 * The '?' is a placeholder for the current body length, e.g. a 42-character body shows
	 * (42/300).
	 */
	private String contentCount = "(?/300)";
	private TextView contentCountView;
	private Long groupId = null;

	@Override
	public void initView() {
		// The group id arrives under the "communityId" extra; if no group is found for it the
		// screen closes at once and none of the views below are wired.
		groupId = (Long) getIntent().getSerializableExtra("communityId");
		GroupInfo group = UserGroupManager.getInstance(application).get(groupId);
		if (group == null) {
			finish();
		} else {
			// The tip dialog is shown only when this call returns false.
			if (!getSp().getAndSetCreateActivityTipFlag()) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.tip))
						.setMessage(getString(R.string.act_pub_act_toast))
						.setPositiveButton(getString(R.string.tip_known), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				dialog.show();
			}

			selectAuditLayout = findViewById(R.id.pubActSelectAuditLayout);
			selectApplyUnitLayout = findViewById(R.id.pubActSelectApplyUnitLayout);
			inputScoreLayout = findViewById(R.id.pubActInputScoreLayout);
			inputMoneyLayout = findViewById(R.id.pubActInputMoneyLayout);

			applyTypeGroup = (RadioGroup) findViewById(R.id.pubActSelectApplyType);
			// The listener is attached before check() so the check fires onCheckedChanged and sets
			// the initial visibility: by-join shows the audit row and hides the unit row, by-score
			// shows the score input.
			applyTypeGroup.setOnCheckedChangeListener(this);
			applyTypeGroup.check(R.id.pubActSelectApplyTypeByJoin);

			auditGroup = (RadioGroup) findViewById(R.id.pubActSelectAudit);
			auditGroup.setOnCheckedChangeListener(this);
			auditGroup.check(R.id.pubActSelectAuditNo);

			applyUnitGroup = (RadioGroup) findViewById(R.id.pubActSelectApplyUnit);
			applyUnitGroup.setOnCheckedChangeListener(this);
			applyUnitGroup.check(R.id.pubActSelectApplyUnitByScore);

			// The money option is enabled here only for NGO groups; otherwise it keeps whatever
			// state the layout gives it.
			if ("NGO".equals(group.getType())) {// NGO 类型才启用按金额报名
				((RadioButton) findViewById(R.id.pubActSelectApplyUnitByMoney))
						.setEnabled(true);
			}

			needContactGroup = (RadioGroup) findViewById(R.id.pubActSelectNeedContact);
			needContactGroup.check(R.id.pubActSelectNeedContactYes);

			needRealNameGroup = (RadioGroup) findViewById(R.id.pubActSelectNeedRealName);
			needRealNameGroup.check(R.id.pubActSelectNeedRealNameNo);

			selectPlaceLocation = (TextView) findViewById(R.id.pubActSelectPlaceLocation);
			selectPlaceNameText = (EditText) findViewById(R.id.pubActSelectPlaceName);
			Button deletePlaceText = (Button) findViewById(R.id.pubActDeletePlace);

			View selectPlaceContainer = findViewById(R.id.pubActSelectPlaceContainer);
			selectPlaceContainer.setOnClickListener(this);
			deletePlaceText.setOnClickListener(this);

			activityBodyText = (TextView) findViewById(R.id.pubActActivityBody);
			activityTopicText = (TextView) findViewById(R.id.pubActActivityTopic);
			inputMoneyText = (TextView) findViewById(R.id.pubActInputMoney);
			inputScoreText = (TextView) findViewById(R.id.pubActInputScore);
			applyNumberMaxText = (TextView) findViewById(R.id.pubActNumberMax);

			// Keeps the counter in contentCountView current as the body text changes.
			activityBodyText.addTextChangedListener(watcher);

			// doSubmit
			View submitBtn = findViewById(R.id.pubActSubmitBtn);
			submitBtn.setOnClickListener(this);

			startDatePicker = (TextView) findViewById(R.id.pubActStartDatePicker);
			endDatePicker = (TextView) findViewById(R.id.pubActEndDatePicker);
			startTimePicker = (TextView) findViewById(R.id.pubActStartTimePicker);
			endTimePicker = (TextView) findViewById(R.id.pubActEndTimePicker);
			applyEndDatePicker = (TextView) findViewById(R.id.pubActApplyEndDatePicker);
			applyEndTimePicker = (TextView) findViewById(R.id.pubActApplyEndTimePicker);
			// Defaults: start and apply deadline tomorrow at 09:00, end tomorrow at 18:00; seconds
			// and milliseconds keep the current values, but only hours and minutes are shown or
			// sent.
			startDate.add(Calendar.DATE, 1);
			startDate.set(Calendar.HOUR_OF_DAY, 9);
			startDate.set(Calendar.MINUTE, 0);
			endDate.add(Calendar.DATE, 1);
			endDate.set(Calendar.HOUR_OF_DAY, 18);
			endDate.set(Calendar.MINUTE, 0);
			applyEndDate.add(Calendar.DATE, 1);
			applyEndDate.set(Calendar.HOUR_OF_DAY, 9);
			applyEndDate.set(Calendar.MINUTE, 0);
			startDatePicker.setText(df.format(startDate.getTime()));
			startTimePicker.setText(tf.format(startDate.getTime()));
			endDatePicker.setText(df.format(endDate.getTime()));
			endTimePicker.setText(tf.format(endDate.getTime()));
			applyEndDatePicker.setText(df.format(startDate.getTime()));// 报名截止时间显示与活动开始时间一致
			applyEndTimePicker.setText(tf.format(startDate.getTime()));

			startDatePicker.setOnClickListener(this);
			endDatePicker.setOnClickListener(this);
			startTimePicker.setOnClickListener(this);
			endTimePicker.setOnClickListener(this);
			applyEndDatePicker.setOnClickListener(this);
			applyEndTimePicker.setOnClickListener(this);

			// cancel
			View cancelBtn = findViewById(R.id.cancelBtn);
			cancelBtn.setOnClickListener(this);

			newsImageContainer = (LinearLayout) findViewById(R.id.news_image_container);
			newsSelectImageBtn = (ImageButton) findViewById(R.id.news_select_image_btn);
			newsSelectImageBtn.setOnClickListener(this);

			contentCountView = (TextView) findViewById(R.id.content_count);
			// Shows the counter at zero before any typing.
			String str = contentCount.replace('?', '0');
			contentCountView.setText(Html.fromHtml(str));

			// Started after the place views are bound, since the location callback writes to them.
			initPlace();

		}
	}

	private LocationProvider provider;

	private void initPlace() {
		// Takes the first fix, makes it both the default and the selected place, shows its
		// coordinates and address, then stops updates so later fixes cannot overwrite a place the
		// user has picked.
		provider = new LocationProvider(this) {
			@Override
			public void callback(BDLocation location) {
				selectedLocation = defaultLocation = new Location(location);
				selectPlaceLocation
						.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
				selectPlaceNameText
						.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), "\u5f53\u524d\u4f4d\u7f6e"));
				stopLocation();
			}
		};
		provider.startLocation();
	}

	@Override
	protected void onDestroy() {
		// Stops updates if the screen closes before a fix arrived.
		if (provider != null) {
			provider.stopLocation();
		}
		super.onDestroy();
	}

	/**
	 * 设置日期并更新对应的显示
	 */
	private class MyOnDateSetListener implements DatePickerDialog.OnDateSetListener {

		TextView textView;
		Calendar calendar;

		/**
		 * Resolves the text view once; the Calendar passed in is one of the activity's own fields,
		 * so the change is shared with submit-time dialogs.
		 */
		public MyOnDateSetListener(int viewId, Calendar calendar) {
			textView = (TextView) findViewById(viewId);
			this.calendar = calendar;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Changes only year, month and day, so the time picked earlier stays; monthOfYear is
			// zero-based like Calendar.MONTH.
			calendar.set(year, monthOfYear, dayOfMonth);
			textView.setText(df.format(calendar.getTime()));
		}
	}

	/**
	 * Time counterpart of MyOnDateSetListener: sets hour and minute on the shared Calendar, leaves
	 * the date alone, and rewrites the HH:mm text.
	 */
	private class MyOnTimeSetListener implements TimePickerDialog.OnTimeSetListener {

		TextView textView;
		Calendar calendar;

		public MyOnTimeSetListener(int viewId, Calendar calendar) {
			textView = (TextView) findViewById(viewId);
			this.calendar = calendar;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			textView.setText(tf.format(calendar.getTime()));
		}

	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@Override
	public void doOnClick(View v) {

		// One handler for every clickable view on the screen, dispatched by view id.
		int id = v.getId();
		switch (id) {
			case IMAGE_VIEW_ID:
				showBigImage(v);
				break;
			case R.id.cancelBtn:
				finish();
				break;
			// 选择报名截止日期
			case R.id.pubActApplyEndDatePicker:
				// Each dialog opens at its Calendar's current value and writes back into that same
				// Calendar.
				new DatePickerDialog(PublishActivityActivity.this, new MyOnDateSetListener(
						R.id.pubActApplyEndDatePicker, applyEndDate), applyEndDate.get(Calendar.YEAR),
						applyEndDate.get(Calendar.MONTH), applyEndDate.get(Calendar.DATE)).show();
				break;
			// 选择报名截止时间
			case R.id.pubActApplyEndTimePicker:
				new TimePickerDialog(PublishActivityActivity.this, new MyOnTimeSetListener(R.id.pubActApplyEndTimePicker,
						applyEndDate), applyEndDate.get(Calendar.HOUR_OF_DAY), applyEndDate.get(Calendar.MINUTE), true)
						.show();
				break;
			// 选择活动开始日期
			case R.id.pubActStartDatePicker:
				new DatePickerDialog(PublishActivityActivity.this, new MyOnDateSetListener(R.id.pubActStartDatePicker,
						startDate), startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate
						.get(Calendar.DATE)).show();
				break;
			// 选择活动开始时间
			case R.id.pubActStartTimePicker:
				new TimePickerDialog(PublishActivityActivity.this, new MyOnTimeSetListener(R.id.pubActStartTimePicker,
						startDate), startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE), true).show();
				break;
			// 选择活动截止日期
			case R.id.pubActEndDatePicker:
				new DatePickerDialog(PublishActivityActivity.this, new MyOnDateSetListener(R.id.pubActEndDatePicker,
						endDate), endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE))
						.show();
				break;
			// 选择活动截止时间
			case R.id.pubActEndTimePicker:
				new TimePickerDialog(PublishActivityActivity.this, new MyOnTimeSetListener(R.id.pubActEndTimePicker,
						endDate), endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE), true).show();
				break;
			// 选择活动举办地点
			case R.id.pubActSelectPlaceContainer:
				// Ignored until the first location fix; the picker opens centred on the current
				// selection and its city.
				if (selectedLocation == null) {
					break;
				}
				Intent intent = new Intent(PublishActivityActivity.this, SelectPlaceActivity.class);
				intent.putExtra("lat", selectedLocation.getLatitude());
				intent.putExtra("lng", selectedLocation.getLongitude());
				intent.putExtra("city", selectedLocation.getCity());
				startActivityForResult(intent, SELECT_PLACE);
				break;
			// 删除活动举办地点
			case R.id.pubActDeletePlace:
				// Restores the first GPS fix and its address text, dropping any place chosen in
				// the picker.
				if (defaultLocation == null) {
					break;
				}
				selectedLocation = defaultLocation;
				selectPlaceLocation
						.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
				selectPlaceNameText.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), "\u5f53\u524d\u4f4d\u7f6e"));
				break;
			// 选择图片
			case R.id.news_select_image_btn:
				pickPhoto();
				break;

			case R.id.pubActSubmitBtn:
				// Shows a wait toast and sends nothing while no location is known.
				if (selectedLocation == null) {
					ToastUtil.showToast(PublishActivityActivity.this, "\u6b63\u5728\u5b9a\u4f4d\uff0c\u8bf7\u7a0d\u5019");
					break;
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("activity.lng", StringUtil
						.notNullString(selectedLocation.getLongitude())));
				params.add(new BasicNameValuePair("activity.lat", StringUtil
						.notNullString(selectedLocation.getLatitude())));
				// The address comes from the editable field, so user edits are sent; the escaped
				// literal used as the fallback label when filling this field is removed if it
				// appears wrapped in parentheses.
				params.add(new BasicNameValuePair("activity.address", selectPlaceNameText.getText().toString()
						.replace("(\u5f53\u524d\u4f4d\u7f6e)", "")));
				// Times are built from the text views rather than the Calendars; with the defaults
				// the start becomes tomorrow's date followed by " 09:00:00".
				params.add(new BasicNameValuePair("activity.startTime", startDatePicker.getText() + " "
						+ startTimePicker.getText() + ":00"));
				params.add(new BasicNameValuePair("activity.endTime", endDatePicker.getText() + " "
						+ endTimePicker.getText() + ":00"));
				params.add(new BasicNameValuePair("activity.dueTime", applyEndDatePicker.getText() + " "
						+ applyEndTimePicker.getText() + ":00"));
				params.add(new BasicNameValuePair("activity.subject", activityTopicText.getText().toString()));
				params.add(new BasicNameValuePair("activity.body", activityBodyText.getText().toString()));
				params.add(new BasicNameValuePair("activity.joinLimit", applyNumberMaxText.getText() + ""));
				// Boolean concatenation sends "true" when auditing is chosen, else "false".
				params.add(new BasicNameValuePair("activity.joinValid", (auditGroup.getCheckedRadioButtonId() == R.id.pubActSelectAuditYes)
						+ ""));
				// Joining directly maps to "N" and any other choice to "Y"; likewise score maps to
				// prepayMethod "1" and any other unit to "2".
				params.add(new BasicNameValuePair("activity.needPrepay",
						applyTypeGroup.getCheckedRadioButtonId() == R.id.pubActSelectApplyTypeByJoin ? "N" : "Y"));
				params.add(new BasicNameValuePair("activity.prepayMethod", (applyUnitGroup
						.getCheckedRadioButtonId() == R.id.pubActSelectApplyUnitByScore) ? "1" : "2"));
				params.add(new BasicNameValuePair("activity.needCertified", "0"));
				// Empty inputs fall back to 1 for score and 10 for money; only the value for the
				// selected unit is sent as prepayFee, e.g. unit money with an empty field sends
				// "10".
				String applyScore = inputScoreText.getText().toString().length() < 1 ? "1" : inputScoreText.getText()
						.toString();
				String applyMoney = inputMoneyText.getText().toString().length() < 1 ? "10" : inputMoneyText.getText()
						.toString();
				String applyNum = applyUnitGroup.getCheckedRadioButtonId() == R.id.pubActSelectApplyUnitByScore ? applyScore
						: applyMoney;
				params.add(new BasicNameValuePair("activity.prepayFee", applyNum));
				// Each image goes under the repeated key "upload" as a local file path, in the
				// order it was added.
				if (CollectionUtil.isNotEmpty(imageUris)) {
					for (Uri uri : imageUris) {
						params.add(new BasicNameValuePair("upload", uri.getPath()));
					}
				}
				if (groupId != null) {
					params.add(new BasicNameValuePair("activity.communityId", String.valueOf(groupId)));
				}
				// Only SUCCESS closes the screen with RESULT_OK; any other result leaves the form
				// open with its input intact.
				PublishActivityService.getInstance().startTask(this, params, new LoadCallback() {
					@Override
					public void execute(CallbackResult result, Object... obj) {
						if (result == CallbackResult.SUCCESS) {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
				break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_publish_activity;
	}

	/**
	 * 整个活动的选择按钮事件监听和过滤
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Switches on the group's current checked id rather than the callback argument; the audit
		// group's ids match no case and change nothing.
		int id = group.getCheckedRadioButtonId();
		switch (id) {
		// 加入方式选择事件
			case R.id.pubActSelectApplyTypeByJoin:
				selectAuditLayout.setVisibility(View.VISIBLE);
				selectApplyUnitLayout.setVisibility(View.GONE);
				break;
			case R.id.pubActSelectApplyTypeByDonate:
				selectAuditLayout.setVisibility(View.GONE);
				selectApplyUnitLayout.setVisibility(View.VISIBLE);
				break;
			// 报名单位选择事件
			case R.id.pubActSelectApplyUnitByScore:
				inputScoreLayout.setVisibility(View.VISIBLE);
				inputMoneyLayout.setVisibility(View.GONE);
				break;
			case R.id.pubActSelectApplyUnitByMoney:
				inputScoreLayout.setVisibility(View.GONE);
				inputMoneyLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The character class matches the literal '?', which on its own would be a regex
			// quantifier.
			String str = contentCount.replaceAll("[?]", s.length() + "");
			contentCountView.setText(Html.fromHtml(str));
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The three result checks are independent; each acts only on RESULT_OK with its own
		// request code.
		if (resultCode == RESULT_OK && requestCode == SELECT_PIC_BY_PICK_PHOTO) {
			doPhoto(data);
		}

		if (resultCode == RESULT_OK && requestCode == SELECT_PLACE) {
			doSetPlace(data);
		}

		// 大图浏览页删除图片后返回
		if (resultCode == RESULT_OK && requestCode == Constants.Extra.RETURN_RESULT_DELETE_IMAGE) {
			// The preview screen reports the deleted index; since thumbnails and imageUris share
			// positions, one index removes both, and a missing value (-1) or an out-of-range one
			// is ignored.
			int deletePos = data.getIntExtra("image.delete.position", -1);
			if (deletePos >= 0 && deletePos < imageUris.size()) {
				imageUris.remove(deletePos);
				newsImageContainer.removeViewAt(deletePos);
			}
			// Fewer than four children means at most two thumbnails besides the add button, so the
			// button is shown again.
			if (newsImageContainer.getChildCount() < 4) { // 最后一个是新建按钮图片
				newsSelectImageBtn.setVisibility(View.VISIBLE);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doSetPlace(Intent data) {
		String address = data.getStringExtra("address");
		String poiName = data.getStringExtra("poiName");
		// Coordinates absent from the result fall back to the first GPS fix; the address and poi
		// name feed both the new Location and the name field.
		Double lat = data.getDoubleExtra("lat", defaultLocation.getLatitude());
		Double lng = data.getDoubleExtra("lng", defaultLocation.getLongitude());
		selectedLocation = new Location(lat, lng, address, poiName);
		selectPlaceLocation
				.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
		selectPlaceNameText.setText(WidgetUtil.getAddress(address, poiName));
	}

	private void doPhoto(Intent data) {
		// The selector returns the chosen file under MediaStore.EXTRA_OUTPUT; without it nothing
		// is added and a toast is shown.
		Uri imageUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (imageUri == null) {
			ToastUtil.showToast(this, "\u9009\u62e9\u56fe\u7247\u6587\u4ef6\u51fa\u9519");
		} else {
			imageUris.add(imageUri);
			ImageView imageView = new ImageView(this);
			imageView.setId(IMAGE_VIEW_ID);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int dp5 = WidgetUtil.dp2Px(this, 5);
			p.setMargins(dp5, dp5, dp5, dp5);
			p.width = WidgetUtil.dp2Px(this, 48);
			p.height = WidgetUtil.dp2Px(this, 48);
			// Inserting at childCount - 1 keeps the add button last, e.g. with one thumbnail plus
			// the button (2 children) the new one goes to index 1.
			newsImageContainer.addView(imageView, newsImageContainer.getChildCount() - 1, p);
			YGMApplication.displayNormalImage("file://" + imageUri.getPath(), imageView);
			imageView.setOnClickListener(this);
			// Three thumbnails plus the button make four children, so the button hides, which caps
			// the selection at three images.
			if (newsImageContainer.getChildCount() > 3) {
				newsSelectImageBtn.setVisibility(View.GONE);
			}
		}
	}

	private void pickPhoto() {
		Intent intent = new Intent(PublishActivityActivity.this, SelectImageActivity.class);
		// Asks the selector not to crop; its result comes back to onActivityResult under
		// SELECT_PIC_BY_PICK_PHOTO.
		intent.putExtra("NEED_CROP", false);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}

	private void showBigImage(View imageView) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("com.nostra13.universalimageloader.IMAGES", getImages());
		// The thumbnail's index in the container equals its index in imageUris because the add
		// button comes last; the delete flag lets the pager return a deletion that
		// onActivityResult applies.
		intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION",
				newsImageContainer.indexOfChild(imageView));
		intent.putExtra("com.nostra13.imageDeleteBtn", true);
		startActivityForResult(intent, Constants.Extra.RETURN_RESULT_DELETE_IMAGE);
	}

	private String[] getImages() {
		// Returns null for an empty list; it is reached only from a thumbnail tap, when at least
		// one image exists.
		String[] images = null;
		if (!imageUris.isEmpty()) {
			images = new String[imageUris.size()];
			for (int index = 0; index < imageUris.size(); index++) {
				images[index] = "file://" + imageUris.get(index).getPath();
			}
		}
		return images;
	}
}
