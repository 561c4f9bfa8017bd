/*
 * Shows a group's logo, name, description, announcement and address from the GroupInfo passed as
 * "model", and lets the user change them. Each item row opens an image picker, a place picker or
 * GroupItemSetActivity for a result. onActivityResult updates the shown view, and for text items
 * the model, then sends the change through modifyGroup. modifyGroup adds the group id, sends the
 * request without a callback, and on the first change sets RESULT_OK with modifiedFlag on the
 * launching intent so the caller can tell something changed. LocationManager is started when the
 * screen opens.
 */
package org.galdarix.activitys.setting;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.common.location.LocationManager;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.GroupService;

public class GroupSetActivity extends BaseActivity {

	/**
	 * The three request codes let onActivityResult tell which picker or editor returned.
	 */
	private static final int SELECT_IMAGE_REQUEST_CODE = 100;
	private static final int SELECT_PLACE_REQUEST_CODE = 200;
	private static final int MODIFY_ITEM_REQUEST_CODE = 300;

	private LinearLayout gsContainer;
	private TextView groupSetReturnBtn;
	private ImageView gsLogo;
	private TextView gsName;
	private TextView gsDescription;
	private TextView gsAnnouncement;
	private TextView gsAddress;

	private GroupService groupModifyService;
	private GroupInfo model;

	/**
	 * Makes sure the modified result is set only once, however many edits follow.
	 */
	private boolean isModified = false;

	@Override
	protected int getContentView() {
		return R.layout.activity_group_set;
	}

	@Override
	public void initView() {
		model = (GroupInfo) getIntent().getSerializableExtra("model");
		if (model != null) {
			groupModifyService = GroupService.getInstance();
			gsContainer = (LinearLayout) findViewById(R.id.gs_container);
			// Each direct child of gs_container gets this activity as its listener, so a tap on
			// any row arrives at doOnClick with that row's id.
			for (int i = 0; i < gsContainer.getChildCount(); i++) {
				View view = gsContainer.getChildAt(i);
				view.setOnClickListener(this);
			}

			gsLogo = (ImageView) findViewById(R.id.gs_logo);
			YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(model.getIconId(), "_80x80", this),
					gsLogo);

			gsName = (TextView) findViewById(R.id.gs_name);
			gsName.setText(model.getName());

			gsDescription = (TextView) findViewById(R.id.gs_description);
			gsDescription.setText(StringUtil.notNullString(model.getDescription()));

			gsAnnouncement = (TextView) findViewById(R.id.gs_announcement);
			gsAnnouncement.setText(StringUtil.notNullString(model.getAnnouncement()));

			gsAddress = (TextView) findViewById(R.id.gs_address);
			gsAddress.setText(StringUtil.notNullString(model.getAddress()));

			groupSetReturnBtn = (TextView) findViewById(R.id.group_set_return_btn);
			groupSetReturnBtn.setOnClickListener(this);

			LocationManager.getInstnace(getApplication()).start();
		}
	}

	@Override
	public void doOnClick(View v) {
		// Shared intent for the text editors; auth lets GroupItemSetActivity decide whether to
		// show its OK button.
		Intent intent = new Intent(this, GroupItemSetActivity.class);
		intent.putExtra("id", model.getId());
		intent.putExtra("auth", model.getAuth());

		switch (v.getId()) {
		case R.id.group_set_return_btn:
			finish();
			break;
		case R.id.gs_logo_item:
			// Logo, name and address open only for managers; description and announcement open for
			// everyone, with the editor hiding OK for non-managers.
			if (isManager()) {
				Intent selectImageIntent = new Intent(this,
						SelectImageActivity.class);
				startActivityForResult(selectImageIntent,
						SELECT_IMAGE_REQUEST_CODE);
			}
			break;
		case R.id.gs_name_item:
			if (isManager()) {
				intent.putExtra("key", "name");
				intent.putExtra("value", model.getName());
				startActivityForResult(intent, MODIFY_ITEM_REQUEST_CODE);
			}
			break;
		case R.id.gs_description_item:
			intent.putExtra("key", "description");
			intent.putExtra("value", model.getDescription());
			startActivityForResult(intent, MODIFY_ITEM_REQUEST_CODE);
			break;
		case R.id.gs_announcement_item:
			intent.putExtra("key", "announcement");
			intent.putExtra("value", model.getAnnouncement());
			startActivityForResult(intent, MODIFY_ITEM_REQUEST_CODE);
			break;
		case R.id.gs_address_item:
			if (isManager()) {
				intent = new Intent(this, SelectPlaceActivity.class);
				// coordinate[0] is read as longitude and coordinate[1] as latitude; the place
				// picker opens only when both a coordinate and a city are stored.
				String[] coordinate = getSp().getCoordinate();
				String city = getSp().getCity();
				if (coordinate != null && !StringUtil.isEmpty(city)) {
					intent.putExtra("lng", Double.valueOf(coordinate[0]));
					intent.putExtra("lat", Double.valueOf(coordinate[1]));
					intent.putExtra("city", city);
					startActivityForResult(intent, SELECT_PLACE_REQUEST_CODE);
				} else {
					ToastUtil.showToast(this, "定位失败");
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
				Uri imageUri = (Uri) data.getParcelableExtra("output");
				YGMApplication.displayNormalImage(
						"file://" + imageUri.getPath(), gsLogo);
				modifyGroup("upload", imageUri.getPath());
			} else if (requestCode == SELECT_PLACE_REQUEST_CODE) {
				String address = data.getStringExtra("address");
				Double lat = (Double) data.getSerializableExtra("lat");
				Double lng = (Double) data.getSerializableExtra("lng");
				gsAddress.setText(address);
				// lat and lng go through String.valueOf, so a missing value is sent as the text
				// "null".
				modifyGroup("address", address, "lat", String.valueOf(lat), "lng", String.valueOf(lng));
			} else if (requestCode == MODIFY_ITEM_REQUEST_CODE) {
				String key = data.getStringExtra("key");
				String value = data.getStringExtra("value");
				// The change is sent first; name, description and announcement then update both
				// the view and the model, so reopening an editor shows the new value.
				modifyGroup(key, value);
				if ("name".equals(key)) {
					gsName.setText(value);
					model.setName(value);
				} else if ("description".equals(key)) {
					gsDescription.setText(value);
					model.setDescription(value);
				} else if ("announcement".equals(key)) {
					gsAnnouncement.setText(value);
					model.setAnnouncement(value);
				}
			}
		}
	}

	/**
	 * 修改俱乐部信息
	 * 
	 * @param pair alternating keys and values
	 */
	private void modifyGroup(String... pair) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Reads arguments two at a time, so ("address", a, "lat", b) gives address=a and lat=b;
		// the count must be even.
		for (int i = 0; i < pair.length; i+=2) {
			pairs.add(new BasicNameValuePair(pair[i], pair[i+1]));
		}
		pairs.add(new BasicNameValuePair("id", String.valueOf(model.getId())));
		// With a null callback the outcome is not checked here; the view has already been updated.
		groupModifyService.modifyGroup(this, pairs, null);
		if (!isModified) {
			isModified = true;
			// Reuses the launching intent as the result data, adding modifiedFlag.
			Intent intent = getIntent();
			intent.putExtra("modifiedFlag", true);
			setResult(RESULT_OK, intent);
		}
	}

	/**
	 * True for MASTER or ADMIN.
	 */
	private boolean isManager() {
		return "MASTER".equals(model.getAuth())
				|| "ADMIN".equals(model.getAuth());
	}
}
