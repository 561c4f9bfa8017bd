/*
 * A form for publishing a resource to lend, with name, description, credits, category, up to three
 * photos and a place. On start, a LocationProvider takes one fix, which becomes both
 * defaultLocation and selectedLocation. The place picker replaces selectedLocation, and the
 * delete-place button restores the default. Photos return from SelectImageActivity through
 * onActivityResult. They are kept in imageUris in the same order as the thumbnails in
 * imageContainer, and ImagePagerActivity can return a position to delete from both. submit waits
 * for a location, runs validate, then sends the model and images through BorrowService.
 */
package org.galdarix.activitys.borrow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.bean.Location;
import org.galdarix.bean.PostResponse;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.Constants;
import org.galdarix.common.location.LocationProvider;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.BorrowService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class AddShareResourceActivity extends BaseActivity {

	private static final int SELECT_PIC_BY_PICK_PHOTO = 0;
	private static final int SELECT_PLACE = 2;
	private TextView contentCountView;
	/**
	 * Template for the description counter; each change replaces the '?' with the current length,
	 * so 42 characters show as "(42/150)".
	 */
	private String contentCount = "(?/150)";
	private ViewGroup imageContainer;
	private Spinner categorySelector;
	private EditText selectPlaceText;
	private TextView selectPlaceLocation;
	private View selectImageBtn;
	private EditText descriptionET;
	private EditText nameET;
	private EditText creditsET;
	private List<Uri> imageUris = new ArrayList<Uri>();
	private Location defaultLocation;
	private Location selectedLocation;
	/**
	 * Every thumbnail gets this same view id, so doOnClick can route a click on any of them with
	 * one case.
	 */
	private static final int IMAGE_VIEW_ID = 1;

	TextWatcher descriptionChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The pattern "[?]" matches a literal question mark; the template field itself is
			// never changed, so each keystroke rebuilds the text from it.
			String str = contentCount.replaceAll("[?]", s.length() + "");
			contentCountView.setText(str);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected int getContentView() {
		return R.layout.activity_borrow_new;
	}

	@Override
	public void initView() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		contentCountView = (TextView) findViewById(R.id.descriptionNumberTip);
		descriptionET = (EditText) findViewById(R.id.description);
		descriptionET.addTextChangedListener(descriptionChangedListener);
		nameET = (EditText) findViewById(R.id.resourceName);
		creditsET = (EditText) findViewById(R.id.credits);
		imageContainer = (ViewGroup) findViewById(R.id.imageContainer);
		selectImageBtn = findViewById(R.id.selectImageBtn);
		selectImageBtn.setOnClickListener(this);
		initCategorySelect();
		selectPlaceText = (EditText) findViewById(R.id.selectPlace);
		selectPlaceLocation = (TextView) findViewById(R.id.selectPlaceLocation);
		findViewById(R.id.deletePlaceBtn).setOnClickListener(this);
		findViewById(R.id.selectPlaceContainer).setOnClickListener(this);
		initPlace();
		findViewById(R.id.submit_btn).setOnClickListener(this);
	}

	private void initCategorySelect() {
		categorySelector = (Spinner) findViewById(R.id.category);
		// Categories come from the fixed Constants array, and the first entry is preselected, so
		// getSelectedItem in submit always has a value.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_share_resource_category_selector, Constants.SHARE_RESOURCE_CATEGORYS);
		categorySelector.setAdapter(adapter);
		categorySelector.setSelection(0);
	}

	private LocationProvider locationProvider;

	private void initPlace() {
		// The callback runs on a location fix, stores it as both the default and the current
		// place, fills the two place fields and then stops locating. Later fixes therefore never
		// overwrite a place the user has picked.
		locationProvider = new LocationProvider(this) {
			@Override
			public void callback(BDLocation location) {
				defaultLocation = selectedLocation = new Location(location);
				selectPlaceLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
				selectPlaceText.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), "当前位置"));
				stopLocation();
			}
		};
		locationProvider.startLocation();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates again in case the screen closes before the first fix arrives.
		locationProvider.stopLocation();
		super.onDestroy();
	}

	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.selectImageBtn:
			pickPhoto();
			break;
		case R.id.selectPlaceContainer:
			// The picker is seeded with the current lat, lng and city, so taps are ignored until
			// the first fix sets selectedLocation.
			if (selectedLocation == null) {
				break;
			}
			Intent it = new Intent(this, SelectPlaceActivity.class);
			it.putExtra("lat", selectedLocation.getLatitude());
			it.putExtra("lng", selectedLocation.getLongitude());
			it.putExtra("city", selectedLocation.getCity());
			startActivityForResult(it, SELECT_PLACE);
			break;
		case R.id.deletePlaceBtn:
			// Deleting a chosen place restores the located default rather than clearing it; before
			// the first fix it does nothing.
			if (defaultLocation == null) {
				break;
			}
			selectedLocation = defaultLocation;
			selectPlaceLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
			selectPlaceText.setText(WidgetUtil.getAddress(selectedLocation.getAddress(), "当前位置"));
			break;
		case R.id.submit_btn:
			submit();
			break;
		case IMAGE_VIEW_ID:
			showBigImage(v);
		}
	}

	/**
	 * Checks run in order, and only the first failure shows a toast: name present, description
	 * present and at least 5 characters, credits present and from 1 to 20, then at least one
	 * image. For example, credits "25" or "0" fail, and a 4-character description gets the same
	 * message as an empty one.
	 */
	private boolean validate() {
		boolean pass = false;
		if (StringUtil.isEmpty(nameET.getText())) {
			ToastUtil.showToast(this, getString(R.string.borrow_new_name_invalid));
		} else if (StringUtil.isEmpty(descriptionET.getText())) {
			ToastUtil.showToast(this, getString(R.string.borrow_new_content_invalid));
		} else {
			Editable content = descriptionET.getText();
			String value = content.toString();
			if (value.length() < 5) {
				ToastUtil.showToast(this, getString(R.string.borrow_new_content_invalid));
			} else {
				if (StringUtil.isEmpty(creditsET.getText())) {
					ToastUtil.showToast(this, getString(R.string.borrow_new_credits_invalid));
				} else {
					int credits = Integer.parseInt(creditsET.getText().toString());
					if (credits < 1 || credits > 20) {
						ToastUtil.showToast(this, getString(R.string.borrow_new_credits_invalid));
					} else {
						if (imageUris.isEmpty()) {
							ToastUtil.showToast(this, getString(R.string.borrow_new_image_invalid));
						} else {
							pass = true;
						}
					}
				}
			}
		}
		return pass;
	}

	private void submit() {
		// The location check comes before validation, so while locating the user sees only this
		// wait message and no field errors.
		if (selectedLocation == null) {
			ToastUtil.showToast(this, "正在定位，请稍候");
			return;
		}
		if (validate()) {
			ShareResource model = new ShareResource();
			model.setName(nameET.getText().toString());

			boolean certifiedFlag = ((CheckBox) findViewById(R.id.certifiedFlag)).isChecked();
			model.setNeedCertified(certifiedFlag);

			String description = descriptionET.getText().toString();
			model.setDescription(description);
			int credits = Integer.parseInt(creditsET.getText().toString());
			model.setCredits(credits);
			double lat = selectedLocation.getLatitude();
			model.setLat(lat);
			double lng = selectedLocation.getLongitude();
			model.setLng(lng);
			// The address sent is whatever the place field holds when submit is tapped, which may
			// differ from the address stored in selectedLocation.
			model.setAddress(selectPlaceText.getText().toString());
			String category = categorySelector.getSelectedItem().toString();
			model.setCategory(category);
			List<Uri> selectedImages = imageUris;
			BorrowService.getInstance().addShareResource(this, model, imageUris, new LoadCallback() {
				@SuppressLint("NewApi")
				@Override
				public void execute(CallbackResult result, Object... obj) {
					if (result == CallbackResult.SUCCESS) {
						PostResponse response = (PostResponse) obj[0];
						final Long id = response.getId();
						// The server status string is compared with the enum constant's name
						// FROZEN.
						if (Constants.ShareResourceStatus.FROZEN.name().equals(response.getStatus())) {
							// The dialog cannot be cancelled, so its confirm button is the only
							// way out, and it still leads to the detail page.
							new AlertDialog.Builder(AddShareResourceActivity.this).setTitle(R.string.tip).setMessage(R.string.tip_add_borrow_frozen).setCancelable(false)
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											goDetailPage(id);
											dialog.dismiss();
										}
									}).show();
						} else {
							goDetailPage(id);
						}
					}
				}
			});

			// This debug log is built from the local copies after the request has been started and
			// does not affect the upload.
			StringBuilder sb = new StringBuilder();
			sb.append("certifiedFlag=").append(certifiedFlag).append(";");
			sb.append("description=").append(description).append(";");
			sb.append("credits=").append(credits).append(";");
			sb.append("lat=").append(lat).append(";");
			sb.append("lng=").append(lng).append(";");
			sb.append("category=").append(category).append(";");
			sb.append("images=").append(selectedImages.toString());

			Log.d("ADD_SHARE", sb.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three request codes are handled only for RESULT_OK; a cancelled picker, place search
		// or pager changes nothing.
		if (resultCode == RESULT_OK && requestCode == SELECT_PIC_BY_PICK_PHOTO) {
			doPhoto(data);
		}
		if (resultCode == RESULT_OK && requestCode == SELECT_PLACE) {
			doSetPlace(data);
		}
		if (resultCode == RESULT_OK && requestCode == Constants.Extra.RETURN_RESULT_DELETE_IMAGE) {
			int position = data.getIntExtra("image.delete.position", -1);
			// The pager's position is taken as the same index in imageUris and among
			// imageContainer's children; -1 or an out-of-range value removes nothing.
			if (position >= 0 && position < imageUris.size()) {
				imageUris.remove(position);
				imageContainer.removeViewAt(position);
			}

			// Once fewer than three photos remain, the add button is shown again, reversing the
			// limit applied in doPhoto.
			if (imageUris.size() < 3) {
				selectImageBtn.setVisibility(View.VISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doSetPlace(Intent data) {
		String address = data.getStringExtra("address");
		String poiName = data.getStringExtra("poiName");
		// If lat or lng is missing, the default fix is used. defaultLocation is set by then,
		// because the picker opens only after a fix has set selectedLocation.
		Double lat = data.getDoubleExtra("lat", defaultLocation.getLatitude());
		Double lng = data.getDoubleExtra("lng", defaultLocation.getLongitude());
		selectedLocation = new Location(lat, lng, address, poiName);
		selectPlaceLocation.setText(WidgetUtil.getLocation(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
		selectPlaceText.setText(WidgetUtil.getAddress(address, poiName));
	}

	private void doPhoto(Intent data) {
		// The picked image's Uri is read from the "output" extra; without it, no photo is added.
		Uri imageUri = data.getParcelableExtra("output");
		if (imageUri == null) {
			ToastUtil.showToast(this, "选择图片文件出错");
			return;
		} else {
			imageUris.add(imageUri);
			ImageView img = new ImageView(this);
			img.setId(IMAGE_VIEW_ID);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int padding = WidgetUtil.dp2Px(this, 5);
			lp.topMargin = lp.bottomMargin = lp.leftMargin = lp.rightMargin = padding;
			int size = WidgetUtil.dp2Px(this, 48); // 每一个图片显示的大小
			lp.width = size;
			lp.height = size;
			// Inserting at childCount - 1 keeps the container's last child at the end. Starting
			// from one child, the first photo goes to index 0 and the second to index 1, matching
			// the imageUris order that deletion relies on.
			imageContainer.addView(img, imageContainer.getChildCount() - 1, lp);
			YGMApplication.displayNormalImage("file://" + imageUri.getPath(), img);
			img.setOnClickListener(this);
			// Three photos is the cap; hiding the add button stops further picks until one is
			// deleted.
			if (imageUris.size() >= 3) {
				selectImageBtn.setVisibility(View.GONE);
			}
		}

	}

	private void pickPhoto() {
		Intent it = new Intent(this, SelectImageActivity.class);
		it.putExtra("NEED_CROP", false);
		startActivityForResult(it, SELECT_PIC_BY_PICK_PHOTO);
	}

	private void showBigImage(View view) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("com.nostra13.universalimageloader.IMAGES", getImages());
		// The child index is passed as the starting page, and it lines up with the URL array from
		// getImages under the ordering kept by doPhoto.
		int index = imageContainer.indexOfChild(view);
		intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", index);
		// With the delete button enabled, the pager can return a deleted position under
		// RETURN_RESULT_DELETE_IMAGE, which onActivityResult handles.
		intent.putExtra("com.nostra13.imageDeleteBtn", true);
		startActivityForResult(intent, Constants.Extra.RETURN_RESULT_DELETE_IMAGE);
	}

	private void goDetailPage(Long id) {
		Intent it = new Intent(this, BorrowDetailActivity.class);
		it.putExtra("borrow.resource.id", id);
		startActivity(it);
		// finish removes the submitted form, so going back from the detail page does not return to
		// it.
		finish();
	}

	/**
	 * Returns null when there are no images; the only caller runs from a thumbnail click, which
	 * requires at least one image.
	 */
	private String[] getImages() {
		String[] urls = null;
		if (!imageUris.isEmpty()) {
			urls = new String[imageUris.size()];
			for (int i = 0; i < imageUris.size(); i++) {
				urls[i] = "file://" + imageUris.get(i).getPath();
			}
		}
		return urls;
	}
}
