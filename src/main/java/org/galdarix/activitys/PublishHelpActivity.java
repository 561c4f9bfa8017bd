/*
 * Composes and posts a help request made of text, an optional bound topic, a reward in credits, a
 * valid period in hours, a place, contacts and photos. onCreate starts a location lookup whose
 * first fix fills both defaultLocation and selectedLocation, and initView wires the views.
 * doOnClick routes taps to picker activities, and their results come back through onActivityResult
 * into the doX methods, which update the shared fields. Submitting runs validate, then
 * sendMessage, which fills the params field that the posting task reads. On success the task
 * deducts the credits locally and finishes. Choosing a place and submitting are both refused until
 * selectedLocation is set by the first fix.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.SelectContactActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.activitys.tool.SelectThemeActivity;
import org.galdarix.bean.Location;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.Constants;
import org.galdarix.common.location.LocationProvider;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.DialogFactory;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;

public class PublishHelpActivity extends BaseActivity {

	/**
	 * Limit on the whole posted body, including a bound topic written as "#description#". initView
	 * subtracts the description length plus 2 for the two '#', so a 4-character description leaves
	 * 294 typed characters.
	 */
	public static final int CONTENT_MAX_LENGTH = 300;
	public static final String KEY_PHOTO_PATH = "photo_path";
    public static final String DEFAULT_POI_NAME = "当前位置";
	/**
	 * Request codes that tell results apart in onActivityResult;
	 * Constants.Extra.RETURN_RESULT_DELETE_IMAGE shares that switch, so it must differ from all
	 * four.
	 */
	private static final int SELECT_PIC_BY_PICK_PHOTO = 0;
	private static final int SELECT_THEME = 1;
	private static final int SELECT_PLACE = 2;
	private static final int SELECT_CONTECT = 3;

	/**
	 * Every photo thumbnail gets this same id, so doOnClick matches a click on any thumbnail with
	 * one case and finds which one through indexOfChild.
	 */
	private static final int IMAGE_VIEW_ID = 1;

	/**
	 * Kept index-aligned with the thumbnails in newsImageContainer: doPhoto adds to both, and the
	 * delete result removes the same index from both.
	 */
	private List<Uri> imageUris = new ArrayList<Uri>();
	private ImageButton newsSelectImageBtn;
	private LinearLayout newsImageContainer;
	private View submitButton;
	private TextView cancelButton;
	private Button selectThemeButton;
	private Button selectContacterBtn;
	private Button deletePlaceBtn;
    private Button deleteContactBtn;
	/**
	 * Null until the contact picker first returns; it is then replaced wholesale by that result.
	 */
	private List<String> contacterIdList;
	/**
	 * Rebuilt by sendMessage on each submit and handed to the task through getRequestParams.
	 */
	private List<NameValuePair> params;
	private EditText helpContentText;
	private EditText creditText;
	private EditText timeText;

	private TextView contentCountView;
	/**
	 * The %s takes the current count; the 300 in the markup is fixed text and has to be kept equal
	 * to CONTENT_MAX_LENGTH by hand.
	 */
	private String contentCount = "求助内容<font color=\"#ff6f00\">(%s/300)</font>";
	private String selectPlaceDes = "选择地点<font size='16px' color='#888888'>(<u>点击选择</u>)</font>";
	private View selectPlaceContainer;
	private TextView selectLocation;//位置信息
	private EditText selectPlaceName;
	private TextView selectPlaceDesView;

	private TextView bindTopicView;
	private Constants.HelpInnerTopic bindInnerTopic;

    /**
     * Holds the first location fix so deletePlace can go back to it; selectedLocation is what gets
     * posted.
     */
    private Location defaultLocation;
	private Location selectedLocation;

    /**
     * Shows the length the posted body will have, so a bound topic adds its description plus 2 for
     * the '#' signs: a 4-character description with 10 typed characters shows 16.
     */
    TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str;
            if (bindInnerTopic != null){
                str = String.format(contentCount, String.valueOf(s.length() + bindInnerTopic.description().length() + 2));
            }else{
                str = String.format(contentCount, String.valueOf(s.length()));
            }
			contentCountView.setText(Html.fromHtml(str));
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initPlace();
	}

    private LocationProvider locationProvider;

    private void initPlace(){
        locationProvider = new LocationProvider(this){
            @Override
            public void callback(BDLocation location) {
                // Both fields point at the same object, and stopLocation ends updates after this
                // first fix so a later fix does not replace a place the user picked.
                selectedLocation = defaultLocation = new Location(location);
                selectLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(),selectedLocation.getLongitude()));
                selectPlaceName.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), DEFAULT_POI_NAME));
                this.stopLocation();
            }
        };
        locationProvider.startLocation();
    }

    @Override
    protected void onDestroy() {
        // Needed when no fix ever arrived, because in that case the callback never stopped the
        // provider.
        locationProvider.stopLocation();
        super.onDestroy();
    }

	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> uriPositionMapping = new HashMap<Integer, Integer>();

	@Override
	public void initView() {
		// An activity started with a topic extra locks the post to that topic and hides the theme
		// picker below.
		if (getIntent().getExtras() != null) {
			bindInnerTopic = (Constants.HelpInnerTopic) getIntent().getExtras().get(
					"publish.help.bind.topic");
		}
		newsImageContainer = (LinearLayout) findViewById(R.id.news_image_container);
		newsSelectImageBtn = (ImageButton) findViewById(R.id.news_select_image_btn);
		newsSelectImageBtn.setOnClickListener(this);
		submitButton = findViewById(R.id.submit_btn);
		submitButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
		selectThemeButton = (Button) findViewById(R.id.select_theme_btn);
		if (bindInnerTopic == null) {
			selectThemeButton.setOnClickListener(this);
		} else {
			selectThemeButton.setVisibility(View.GONE);
		}
		selectPlaceContainer = findViewById(R.id.pubHelpSelectPlaceContainer);
		selectPlaceContainer.setOnClickListener(this);
        selectPlaceName = (EditText) findViewById(R.id.pubHelpSelectPlaceName);
		selectLocation = (TextView) findViewById(R.id.pubHelpSelectLocation);
		selectContacterBtn = (Button) findViewById(R.id.select_contect_btn);
		selectContacterBtn.setOnClickListener(this);
        deletePlaceBtn = (Button) findViewById(R.id.delete_place_btn);
        deletePlaceBtn.setOnClickListener(this);
        deleteContactBtn = (Button) findViewById(R.id.delete_contact_btn);
        deleteContactBtn.setOnClickListener(this);
		// A single length filter whose limit shrinks by the bound topic's "#…#" wrapper so the
		// full body stays within CONTENT_MAX_LENGTH.
		InputFilter[] FilterArray = new InputFilter[1];
		bindTopicView = (TextView) findViewById(R.id.help_content_bind_topic);
		if (bindInnerTopic != null) {
			bindTopicView.setText("#" + bindInnerTopic.description() + "#");
			bindTopicView.setVisibility(View.VISIBLE);
			FilterArray[0] = new InputFilter.LengthFilter(CONTENT_MAX_LENGTH
					- bindInnerTopic.description().length() - 2);
		} else {
			bindTopicView.setVisibility(View.GONE);
			FilterArray[0] = new InputFilter.LengthFilter(CONTENT_MAX_LENGTH);
		}
		helpContentText = (EditText) findViewById(R.id.help_content_text);
		helpContentText.setFilters(FilterArray);
		helpContentText.addTextChangedListener(watcher);

		contentCountView = (TextView) findViewById(R.id.content_descript);
		// The counter starts at the topic wrapper's length, matching the first value the watcher
		// would show with no typed text.
		String str = String.format(contentCount, bindInnerTopic == null ? "0" : bindInnerTopic
                .description().length() + 2+"");
		contentCountView.setText(Html.fromHtml(str));

		selectPlaceDesView = (TextView) findViewById(R.id.select_place_descript);
		selectPlaceDesView.setOnClickListener(this);
		selectPlaceDesView.setText(Html.fromHtml(selectPlaceDes));

		creditText = (EditText) findViewById(R.id.credits);
		timeText = (EditText) findViewById(R.id.time);

		// Shows the user's remaining free credits from stored preferences; a successful post
		// lowers this stored value.
		WidgetUtil.setText(findViewById(R.id.credits_text),"(剩余"+getSp().getUserFreeCredits()+")");

	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.submit_btn:
			sendMessage();
			break;
		case R.id.news_select_image_btn:
			pickPhoto();
			break;
		case R.id.select_theme_btn:
			selectTheme();
			break;
		// The hint text and the place container both open the same place picker.
		case R.id.select_place_descript:
        case R.id.pubHelpSelectPlaceContainer:
			selectPlace();
			break;
        case R.id.delete_place_btn:
			deletePlace();
			break;
		case R.id.select_contect_btn:
			selectContect();
			break;
        case R.id.delete_contact_btn:
            deleteContact();
            break;
		// Shared id carried by every thumbnail added in doPhoto.
		case IMAGE_VIEW_ID:
			showBigImage(v);
			break;
		}
	}

    /**
     * Empties the list rather than nulling it, so sendMessage then adds no recourseUser pairs.
     */
    private void deleteContact() {
        if (contacterIdList != null){
            contacterIdList.clear();
        }
        selectContacterBtn.setText("");
    }

    /**
     * Goes back to the first location fix; before any fix it does nothing.
     */
    private void deletePlace() {
		if (defaultLocation == null) {
			return;
		}
		selectedLocation = defaultLocation;
		selectLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(),selectedLocation.getLongitude()));
        selectPlaceName.setText(WidgetUtil.getAddress(selectedLocation.getAddress(),DEFAULT_POI_NAME));
    }

    private void selectContect() {
		Intent intent = new Intent(this, SelectContactActivity.class);
		intent.putExtra("SELECT_LIMIT", 5);
		intent.putExtra("NO_FILTER", true);
		startActivityForResult(intent, SELECT_CONTECT);
    }

	private void selectPlace() {
		// The picker is opened at the current coordinates and city, so it needs a fix first.
		if (selectedLocation == null) {
			ToastUtil.showToast(this, "正在定位，请稍候");
			return;
		}
		Intent intent = new Intent(this, SelectPlaceActivity.class);
        intent.putExtra("lat", selectedLocation.getLatitude());
        intent.putExtra("lng", selectedLocation.getLongitude());
        intent.putExtra("city", selectedLocation.getCity());
		startActivityForResult(intent, SELECT_PLACE);
	}

	private void selectTheme() {
		Intent intent = new Intent(this, SelectThemeActivity.class);
		startActivityForResult(intent, SELECT_THEME);
	}

	/**
	 * Checks run in order and stop at the first failure with a toast. An empty hours field is set
	 * to "24" and written back, and the value must be at most 120: "120" passes and "121" fails. A
	 * credit of "0", including with surrounding spaces, is rejected.
	 */
	private boolean validate() {
		String helpContent = helpContentText.getText().toString();
		if (StringUtil.isEmpty(helpContent)) {
			ToastUtil.showToast(this, "求助内容不能为空");
			return false;
		}
		String credit = creditText.getText().toString();
		if (StringUtil.isEmpty(credit) || "0".equals(credit.trim())) {
			ToastUtil.showToast(this, "请输入爱心豆值");
			return false;
		}
		String time = timeText.getText().toString();
		if (StringUtil.isEmpty(time)) {
			time = "24";
			timeText.setText(time);
		}
		if (Integer.parseInt(time) > 120) {
			ToastUtil.showToast(this, "时效不能超过5天(120小时)");
			return false;
		}
		if (selectedLocation == null) {
			ToastUtil.showToast(this, "正在定位，请稍候");
			return false;
		}
		return true;
	}

	/**
	 * Only after validation passes, it turns the form into name/value pairs. A bound topic makes
	 * the body start with the "#description#" text shown on screen and also sends the topic's enum
	 * name. Each contact adds its own repeated "recourseUser" pair, and each photo an "upload"
	 * pair holding its file path.
	 */
	private void sendMessage() {
		if (validate()) {
			params = new ArrayList<NameValuePair>();
			String time = timeText.getText().toString();
			if (time == null || "".equals(time)) {
				time = "24";
			}
			params.add(new BasicNameValuePair("validHour", time));
			String credit = creditText.getText().toString();
			if (credit == null || "".equals(credit)) {
				credit = "0";
			}
			params.add(new BasicNameValuePair("message.point", credit));
			if (bindInnerTopic != null) {
				params.add(new BasicNameValuePair("message.body",
                        (bindTopicView.getText() + helpContentText.getText().toString())));
				params.add(new BasicNameValuePair("message.innerTopic",
						bindInnerTopic.name()));
			} else {
				params.add(new BasicNameValuePair("message.body", helpContentText
						.getText().toString()));
			}
			params.add(new BasicNameValuePair("message.lat", StringUtil.notNullString(selectedLocation.getLatitude())));
			params.add(new BasicNameValuePair("message.lng", StringUtil.notNullString(selectedLocation.getLongitude())));
			// Removes the literal "(当前位置)" text from the place name before it is sent.
			params.add(new BasicNameValuePair("message.address", selectPlaceName.getText().toString().replace("(当前位置)", "")));

			if (contacterIdList != null) {
				for (String contacterId : contacterIdList) {
					params.add(new BasicNameValuePair("recourseUser",
							contacterId));
				}
			}
			if (CollectionUtil.isNotEmpty(imageUris)) {
				for (Uri uri : imageUris) {
					params.add(new BasicNameValuePair("upload", uri.getPath()));
				}
			}
			// A fresh task object is built on every submit instead of reusing one.
			getTask().execute();
		}
	}

	/**
	 * The thumbnail's index in the container equals its index in imageUris, so the viewer's
	 * returned delete position can be applied to both lists.
	 */
	private void showBigImage(View v) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("com.nostra13.universalimageloader.IMAGES", getImages());
		intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", newsImageContainer
				.indexOfChild(v));
		intent.putExtra("com.nostra13.imageDeleteBtn", true);
		startActivityForResult(intent, Constants.Extra.RETURN_RESULT_DELETE_IMAGE);

	}

	private void pickPhoto() {
		Intent intent = new Intent(this, SelectImageActivity.class);
		intent.putExtra("NEED_CROP", false);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is checked on its own, and results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK
				&& requestCode == SELECT_PIC_BY_PICK_PHOTO) {
			doPhoto(data);
		}
		if (resultCode == RESULT_OK && requestCode == SELECT_THEME) {
			doSetTheme(data);
		}
		if (resultCode == RESULT_OK && requestCode == SELECT_PLACE) {
			doSetPlace(data);
		}
		if (resultCode == RESULT_OK && requestCode == SELECT_CONTECT) {
			doSetContacter(data);
		}

		if (resultCode == RESULT_OK
				&& requestCode == Constants.Extra.RETURN_RESULT_DELETE_IMAGE) {
			// The -1 default and the bounds check mean that a missing or out-of-range position
			// removes nothing.
			int deletePos = data.getIntExtra("image.delete.position", -1);
			if (deletePos >= 0 && deletePos < imageUris.size()) {
				imageUris.remove(deletePos);
				newsImageContainer.removeViewAt(deletePos);
			}
			// The add button was hidden once the container held more than 3 children, and it is
			// shown again when the count drops below 4.
			if (newsImageContainer.getChildCount() < 4) {
				newsSelectImageBtn.setVisibility(View.VISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doSetContacter(Intent data) {
		contacterIdList = data.getStringArrayListExtra("idList");
		selectContacterBtn.setText(data.getStringExtra("contacterNames"));
	}

	private void doSetPlace(Intent data) {
		String address = data.getStringExtra("address");
		String poiName = data.getStringExtra("poiName");
		// A missing coordinate falls back to 0.
		Double lat = data.getDoubleExtra("lat", 0);
		Double lng = data.getDoubleExtra("lng", 0);
		selectedLocation = new Location(lat,lng,address,poiName);
        selectLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(),selectedLocation.getLongitude()));
		selectPlaceName.setText(WidgetUtil.getAddress(address, poiName));
	}

	/**
	 * Puts the chosen theme in orange ahead of the existing text; because this goes through
	 * setText, the prefix also counts against the length filter.
	 */
	private void doSetTheme(Intent data) {
		String theme = data.getStringExtra("theme");
		String content = helpContentText.getText().toString();
		helpContentText.setText(Html.fromHtml("<font color='#ff6f00'>" + theme
				+ "</font>" + content));
	}

	private void doPhoto(Intent data) {
		// The picker returns the chosen file's Uri in the "output" extra; a missing one only
		// triggers a toast.
		Uri uri = (Uri) data.getParcelableExtra("output");
		if (uri == null) {
			ToastUtil.showToast(this, "选择图片文件出错");
		} else {
			imageUris.add(uri);
			ImageView selectImage = new ImageView(this);
			selectImage.setId(IMAGE_VIEW_ID);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			int margin = WidgetUtil.dp2Px(this, 5);
			layoutParams.topMargin = margin;
			layoutParams.bottomMargin = margin;
			layoutParams.leftMargin = margin;
			layoutParams.rightMargin = margin;
			layoutParams.width = WidgetUtil.dp2Px(this, 48);
			layoutParams.height = WidgetUtil.dp2Px(this, 48);
			// Inserting before the last child keeps that child at the end and keeps thumbnail
			// positions equal to their indexes in imageUris.
			newsImageContainer.addView(selectImage, newsImageContainer
					.getChildCount() - 1, layoutParams);
			YGMApplication.displayNormalImage("file://" + uri.getPath(),
					selectImage);
			selectImage.setOnClickListener(PublishHelpActivity.this);
			// Hides the add button once the container holds more than 3 children.
			if (newsImageContainer.getChildCount() > 3) {
				newsSelectImageBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_publish_help;
	}

	/**
	 * Shows a progress dialog before the request and closes it after every outcome. Headers are
	 * left null, and the params are read from the activity field when the task asks for them.
	 */
	private AbstractMIMEHttpPostAsyncTask getTask() {
		return new AbstractMIMEHttpPostAsyncTask(this) {
			private ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(PublishHelpActivity.this);
				pd.setTitle("请稍等");
				pd.setMessage("loading...");
				pd.show();
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				return PublishHelpActivity.this.params;
			}

			@Override
			protected int getUrlResource() {
				return R.string.web_publish_help;
			}

			@Override
			protected List<NameValuePair> getDefinedHttpRequestHeader() {
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				switch (result) {
				case RESULT_SUCCESS:
					ToastUtil.showToast(context, "发布成功");

					// Reads the credit field again to deduct the posted amount from the stored
					// free credits: 50 left and 10 posted stores 40.
					String credit = creditText.getText().toString();
					if (credit == null || "".equals(credit)) {
						credit = "0";
					}
					getSp().setUserFreeCredits(getSp().getUserFreeCredits() - Integer.parseInt(credit));
					PublishHelpActivity.this.setResult(RESULT_OK);
					PublishHelpActivity.this.finish();
					break;
				case RESULT_TIME_OUT:
					DialogFactory.ToastDialog(context, "发布求助",
							"连接超时", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}

							});
					break;

				// Any result other than success or timeout shows the server's error message.
				default:
					DialogFactory.ToastDialog(context, "发布求助",
							errorResponse.getMessage(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							});
					break;
				}
				pd.dismiss();
			}
		};
	}

	private String[] getImages() {
		String[] images = null;
		if (!imageUris.isEmpty()) {
			images = new String[imageUris.size()];
			for (int i = 0; i < imageUris.size(); i++) {
				images[i] = "file://" + imageUris.get(i).getPath();
			}
		}
		return images;
	}

}
