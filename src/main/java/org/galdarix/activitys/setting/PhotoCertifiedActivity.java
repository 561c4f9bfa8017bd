/*
 * Lets the user pick a photo, preview it full-screen and upload it for real-name verification. The
 * select button opens SelectImageActivity without cropping, and onActivityResult stores the
 * returned Uri in selectedImageUri and displays it. Preview does nothing and submit is refused
 * until that Uri is set. Submit shows a progress dialog and sends the file path through
 * UserModifyService by way of modifyUser.
 */
package org.galdarix.activitys.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.SelectImageActivity;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.UserModifyService;

/**
 * 照片实名认证功能
 */
public class PhotoCertifiedActivity extends BaseActivity {

	/**
	 * The request code that onActivityResult checks to recognise the picker's reply.
	 */
	private static final int SELECT_IMAGE_REQUEST_CODE = 0;

	private ImageView selectedPhoto;

	/**
	 * Set only in onActivityResult; null means no photo has been chosen yet.
	 */
	private Uri selectedImageUri;

	ProgressDialog pd;

	@Override
	protected int getContentView() {
		return R.layout.activity_photo_certified;
	}

	@Override
	public void initView() {

		findViewById(R.id.selectCertifiedBtn).setOnClickListener(this);
		findViewById(R.id.photo_certified_return_btn).setOnClickListener(this);
		findViewById(R.id.goSendSubmitBtn).setOnClickListener(this);
		selectedPhoto = (ImageView) findViewById(R.id.selectedCertifiedImage);
		selectedPhoto.setOnClickListener(this);
		// The dialog is built once here and reused for every upload attempt.
		pd = new ProgressDialog(this);
		pd.setTitle("图片上传中,请稍候…");

	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.photo_certified_return_btn:
			finish();
			break;
		case R.id.selectCertifiedBtn:
			Intent intent = new Intent(this, SelectImageActivity.class);
			intent.putExtra("NEED_CROP", false);
			startActivityForResult(intent, PhotoCertifiedActivity.SELECT_IMAGE_REQUEST_CODE);
			break;
		case R.id.selectedCertifiedImage:
			if (selectedImageUri == null) {
				break;
			}
			String[] image = new String[1];
			image[0] = "file://" + selectedImageUri.getPath();
			Intent intent_imagepager = new Intent(this, ImagePagerActivity.class);
			intent_imagepager.putExtra("com.nostra13.universalimageloader.IMAGES", image);
			intent_imagepager.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", 0);
			intent_imagepager.putExtra("com.nostra13.imageDeleteBtn", false);
			startActivity(intent_imagepager);
			break;
		case R.id.goSendSubmitBtn:
			if (selectedImageUri == null) {
				Toast.makeText(PhotoCertifiedActivity.this, "请先选择照片", Toast.LENGTH_LONG).show();
				// Returning here has the same effect as break, since nothing follows the switch.
				return;
			}
			pd.show();
			// The dialog is dismissed either way; only a success is reported and closes the screen.
			modifyUser("upload", selectedImageUri.getPath(), new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					pd.dismiss();
					if (result == CallbackResult.SUCCESS) {
						Toast.makeText(PhotoCertifiedActivity.this, "上传成功，请耐心等待认证通过", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
			break;
		}
	}

	/**
	 * Sends two form pairs: the given key mapped to the image path, and uploadImageType set to
	 * certifiedPhoto.
	 */
	private void modifyUser(String key, String imagePath, LoadCallback callback) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(key, imagePath));
		nameValuePairs.add(new BasicNameValuePair("uploadImageType", "certifiedPhoto"));
		UserModifyService.getInstance().modifyUser(PhotoCertifiedActivity.this, nameValuePairs, callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == SELECT_IMAGE_REQUEST_CODE) {
			// The Uri is read from the MediaStore.EXTRA_OUTPUT extra. If it is missing,
			// selectedImageUri becomes null, which drops any earlier choice.
			selectedImageUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (selectedImageUri == null) {
				ToastUtil.showToast(this, "选择图片文件出错");
				return;
			}
			String path = "file://" + selectedImageUri.getPath();
			YGMApplication.displayNormalImage(path, selectedPhoto);
		}
	}
}
