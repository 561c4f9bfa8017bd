/*
 * Collects the text, an optional picked place and any attached images of a news post, and sends
 * them to the server as a multipart POST through PublishNewsTask. Clicks on the buttons, the place
 * row and each thumbnail all go through doOnClick. It launches image picking, image viewing or
 * place picking for a result. onActivityResult then updates imageUris, the thumbnail row and the
 * lat, lng, address and poiName fields. Index i in imageUris and child i of newsImageContainer
 * refer to the same image, which is how clicking and deleting find the right entry.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.activitys.tool.SelectPlaceActivity;
import org.galdarix.common.AbstractMIMEHttpPostAsyncTask;
import org.galdarix.common.location.LocationManager;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;

public class PublishNewsActivity extends BaseActivity {
	/**
	 * Every added thumbnail gets this same id, so doOnClick recognises any thumbnail by it and
	 * finds which one was clicked by its index in the container.
	 */
	private static final int IMAGE_VIEW_ID = 1;
	private static final int SELECT_IMAGE_REQUEST_CODE = 100;
	private static final int SELECT_PLACE_REQUEST_CODE = 200;
	private static final int VIEW_IMAGE_REQUEST_CODE = 300;
	/**
	 * Picked image files, kept in the same order as the thumbnails in newsImageContainer; each one
	 * becomes an "upload" field when posting.
	 */
	private List<Uri> imageUris = new ArrayList<Uri>();
	private EditText newsContent;
	private View clearAddressBtn;
	private EditText newsPoiName;
	private TextView newsLocation;
	private TextView publishNewsOkBtn;
	private TextView publishNewsReturnBtn;
	private LinearLayout newsImageContainer;
	private ImageButton newsSelectImageBtn;
	/**
	 * These stay null until a place is picked and go back to null when the place is cleared; only
	 * non-null values are posted.
	 */
	private Double lat;
	private Double lng;
	private String poiName;
	private String address;
	private ProgressDialog progressDialog;
	private Long communityId;

	@Override
	public void initView() {
		// Optional; when present it is posted as "communityId".
		communityId = (Long) getIntent().getSerializableExtra("communityId");
		newsContent = (EditText) findViewById(R.id.news_content);
		newsImageContainer = (LinearLayout) findViewById(R.id.news_image_container);
		newsSelectImageBtn = (ImageButton) findViewById(R.id.news_select_image_btn);
		newsLocation = (TextView) findViewById(R.id.newsLocation);
		newsPoiName = (EditText) findViewById(R.id.newsPoiName);
		findViewById(R.id.newsPlaceContainer).setOnClickListener(this);
		publishNewsOkBtn = (TextView) findViewById(R.id.publish_news_ok_btn);
		publishNewsReturnBtn = (TextView) findViewById(R.id.publish_news_return_btn);
		clearAddressBtn = findViewById(R.id.delete_place_btn);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍等...");

		newsSelectImageBtn.setOnClickListener(this);
		publishNewsOkBtn.setOnClickListener(this);
		publishNewsReturnBtn.setOnClickListener(this);
		clearAddressBtn.setOnClickListener(this);
		// Location is started here; the place row below only opens once getSp() holds both a
		// coordinate and a city.
		LocationManager.getInstnace(getApplication()).start();
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.news_select_image_btn:
			Intent it = new Intent(this, SelectImageActivity.class);
			it.putExtra("NEED_CROP", false);
			startActivityForResult(it, SELECT_IMAGE_REQUEST_CODE);
			break;
		case IMAGE_VIEW_ID:
			Intent intent = new Intent(this, ImagePagerActivity.class);
			intent.putExtra("com.nostra13.universalimageloader.IMAGES", getImages());
			// Thumbnails sit in front of the select button in the order they were added, so this
			// child index is also the index in imageUris and in the array from getImages.
			int pos = newsImageContainer.indexOfChild(view);
			intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", pos);
			intent.putExtra("com.nostra13.imageDeleteBtn", true);
			startActivityForResult(intent, VIEW_IMAGE_REQUEST_CODE);
			break;
		case R.id.publish_news_ok_btn:
			String contentVal = newsContent.getText().toString();
			if (StringUtil.isEmpty(contentVal)) {
				ToastUtil.showToast(this, "正文不能为空");
				// Nothing is posted when the text is empty; a place and images alone are not
				// enough.
				return;
			}
			new PublishNewsTask(this).execute();
			break;
		case R.id.publish_news_return_btn:
			finish();
			break;
		case R.id.newsPlaceContainer:
			Intent placeIntent = new Intent(this, SelectPlaceActivity.class);
			String[] coordinates = getSp().getCoordinate();
			String city = getSp().getCity();
			if (coordinates == null || StringUtil.isEmpty(city)) {
				ToastUtil.showToast(this, "定位失败");
				return;
			}
			// The stored coordinate array is read as longitude at index 0 and latitude at index 1.
			placeIntent.putExtra("lng",
					Double.valueOf(coordinates[0]));
			placeIntent.putExtra("lat",
					Double.valueOf(coordinates[1]));
			placeIntent.putExtra("city", city);
			startActivityForResult(placeIntent, SELECT_PLACE_REQUEST_CODE);
			break;
		case R.id.delete_place_btn:
			clearAddressBtn.setVisibility(View.GONE);
			this.lat = null;
			this.lng = null;
			this.newsLocation.setText("");
			this.newsPoiName.setText("");
			break;
		}
	}

	private String[] getImages() {
		String[] imgs = null;
		if (!imageUris.isEmpty()) {
			imgs = new String[imageUris.size()];
			for (int i = 0; i < imageUris.size(); i++) {
				imgs[i] = "file://" + imageUris.get(i).getPath();
			}
		}
		return imgs;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored, so nothing changes when the user backs out of a picker.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
				// The picker returns the chosen file in the "output" extra; when that extra is
				// missing, an error is shown and nothing is added.
				Uri uri = data.getParcelableExtra("output");
				if (uri == null) {
					ToastUtil.showToast(this, "选择图片文件出错");
				} else {
					imageUris.add(uri);
					ImageView imageView = new ImageView(this);
					imageView.setId(IMAGE_VIEW_ID);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
					// Each thumbnail is a 48 dp square with 5 dp margins, converted to pixels for
					// the current screen density.
					int margin = WidgetUtil.dp2Px(this, 5);
					params.topMargin = margin;
					params.bottomMargin = margin;
					params.leftMargin = margin;
					params.rightMargin = margin;
					params.width = WidgetUtil.dp2Px(this, 48);
					params.height = WidgetUtil.dp2Px(this, 48);
					// insert before the last child (the select-image button)
					newsImageContainer.addView(imageView,
							newsImageContainer.getChildCount() - 1, params);
					YGMApplication.displayNormalImage("file://" + uri.getPath(),
							imageView);
					imageView.setOnClickListener(this);
				}
			} else if (requestCode == SELECT_PLACE_REQUEST_CODE) {
				this.address = data.getStringExtra("address");
				this.poiName = data.getStringExtra("poiName");
				this.lat = (Double) data
						.getSerializableExtra("lat");
				this.lng = (Double) data
						.getSerializableExtra("lng");
				// The place text fields are filled through WidgetUtil from the picked values, and
				// the clear button is shown so the place can be removed again.
				newsLocation.setText(WidgetUtil.getLocation(lat, lng));
				newsPoiName.setText(WidgetUtil.getAddress(address, poiName));
				clearAddressBtn.setVisibility(View.VISIBLE);
			} else if (requestCode == VIEW_IMAGE_REQUEST_CODE) {
				// The viewer reports the index of a deleted image, or -1 when none was deleted.
				// The bounds check drops any index outside the list, and removing the same index
				// from both the list and the container keeps them aligned.
				int deletePos = data.getIntExtra(
						"image.delete.position", -1);
				if (deletePos >= 0 && deletePos < imageUris.size()) {
					imageUris.remove(deletePos);
					newsImageContainer.removeViewAt(deletePos);
				}
			}
		}
	}

	/**
	 * Sends the post in the background. It shows the progress dialog before the request, builds
	 * the form fields from the activity's current state, and closes the screen only on success.
	 */
	private class PublishNewsTask extends AbstractMIMEHttpPostAsyncTask {

		public PublishNewsTask(Activity context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected int getUrlResource() {
			return R.string.publishNewsUrl;
		}

		@Override
		protected List<NameValuePair> getRequestParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content",
					newsContent.getText().toString()));
			// The edited place text from newsPoiName is sent as "address", but only while the
			// picked address is non-empty.
			if (StringUtil.isNotEmpty(address)) {
				params.add(new BasicNameValuePair("address",
						newsPoiName.getText().toString()));
			}
			StringUtil.isNotEmpty(poiName);
			if (lat != null) {
				// The coordinate is sent as its decimal string; for example, 31.25 becomes
				// "31.25".
				params.add(new BasicNameValuePair("latitude", lat
						+ ""));
			}
			if (lng != null) {
				params.add(new BasicNameValuePair("longitude", lng
						+ ""));
			}
			if (communityId != null) {
				params.add(new BasicNameValuePair(
						"communityId", communityId + ""));
			}
			if (CollectionUtil.isNotEmpty(imageUris)) {
				// One "upload" field is added per image, holding its local file path, so several
				// files go in one request.
				for (Uri uri : imageUris) {
					params.add(new BasicNameValuePair("upload",
							uri.getPath()));
				}
			}

			return params;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			// The server's error message is shown when errorResponse is set; otherwise a general
			// network failure message is shown.
			if (result != RESULT_SUCCESS) {
				ToastUtil.showToast(PublishNewsActivity.this, this.errorResponse != null ? this.errorResponse
						.getMessage() : "网络异常，发布动态失败");
			} else {
				ToastUtil.showToast(PublishNewsActivity.this, "发布成功");
				// RESULT_OK tells the launching screen that a post was published.
				setResult(RESULT_OK);
				PublishNewsActivity.this.finish();
			}
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_publish_news;
	}

}
