/*
 * Shows images full-screen in a pager, from an array of URLs and a start index passed in the
 * extras, and finishes at once when the array is missing. A counter built from text like "2/5"
 * follows the current page and is hidden for fewer than two images. When the launcher asks for the
 * delete button, confirming the dialog returns RESULT_OK with the current page index so the caller
 * can remove that image.
 */
package org.galdarix.activitys.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.StringUtil;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.ImagePagerAdapter;

public class ImagePagerActivity extends BaseActivity implements OnPageChangeListener {

	/**
	 * Stays null when the activity finishes early, which onPageSelected checks for.
	 */
	private String[] imageUrls = null;

	private ViewPager pager;
	private View imagPagerTitlebarContainer;
	private TextView imagePagerCount;
	@Override
	public void initView() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getStringArray("com.nostra13.universalimageloader.IMAGES") != null) {
			imageUrls = bundle.getStringArray("com.nostra13.universalimageloader.IMAGES");
			int pagerPosition = bundle.getInt("com.nostra13.universalimageloader.IMAGE_POSITION", 0);
			boolean isDeleteBtn = bundle.getBoolean("com.nostra13.imageDeleteBtn",false);
			pager = (ViewPager) findViewById(R.id.pager);
			// The pager shows exactly the passed array, and the empty getMoreData override loads
			// nothing more.
			pager.setAdapter(new ImagePagerAdapter(imageUrls, imageUrls==null ? 0 : imageUrls.length,this) {
				@Override
				public void getMoreData(LoadCallback callback) {
				}
			});
			// Positions are zero-based and the counter adds one, so a start index of 0 shows
			// "1/N".
			pager.setCurrentItem(pagerPosition);
			pager.setOnClickListener(this);
			pager.setOnPageChangeListener(this);
			imagPagerTitlebarContainer = findViewById(R.id.image_pager_titlebar_container);
			if(isDeleteBtn){
				findViewById(R.id.imageDeleteBtn).setVisibility(View.VISIBLE);
			}
			imagePagerCount = (TextView) findViewById(R.id.imagePagerCount);
			if(imageUrls.length<2){
				imagePagerCount.setVisibility(View.GONE);
			}else{
				imagePagerCount.setVisibility(View.VISIBLE);
				imagePagerCount.setText(StringUtil.addParentheses((pagerPosition+1)+"/"+imageUrls.length));
			}
		}else{
			finish();
		}
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
			// Clicks on the title bar itself are absorbed here, so they do not reach the default
			// branch and hide the bar.
			case R.id.image_pager_titlebar_container:
				break;
			case R.id.imagePagerBtnReturn:
				finish();
				break;
			case R.id.imageDeleteBtn://删除
				new AlertDialog.Builder(this)
					.setTitle("确定删除吗?")
					.setNeutralButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The launching intent is reused as the result, so its original extras
							// go back together with image.delete.position.
							Intent intent = getIntent();
							intent.putExtra("image.delete.position", pager.getCurrentItem());
							setResult(Activity.RESULT_OK, intent);
							dialog.cancel();
							finish();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.cancel();
						}
					})
					.show();
				break;
			// Any other click toggles the title bar between shown and hidden.
			default:
				if(imagPagerTitlebarContainer != null){
					imagPagerTitlebarContainer.setVisibility(imagPagerTitlebarContainer.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
				}
				break;
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.ac_image_pager;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int page) {
		// The same rule as in initView applies: with fewer than two images the counter stays
		// hidden and is not updated.
		if(imageUrls != null && imageUrls.length>=2){
			imagePagerCount.setText(StringUtil.addParentheses((page+1)+"/"+imageUrls.length));
		}
	}
}
