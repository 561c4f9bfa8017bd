/*
 * Full-screen pager over a community's album images, loaded in batches. initView reads
 * communityId, the total imagesCount and an optional firstPageUri, then gives ImagePagerAdapter a
 * getMoreData hook that calls findAlbums with the create time of the last loaded album as a
 * cursor, or none for the first batch. findAlbums replaces or extends the albums list, hands the
 * new image URLs to the callback, refreshes the labels and jumps once to the image whose id equals
 * firstPageUri. Page changes update the time, name and position labels, and tapping an image shows
 * or hides the title bar.
 */
package org.galdarix.activitys.group;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.galdarix.R;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.bean.GroupAlbum;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.ImagePagerAdapter;

/**
 * 群组图片
 * 
 */
public class GroupAlbumActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	private TextView groupImagesTimer;
	private TextView groupImageName;
	private TextView groupImageCount;
	private ViewPager groupImagesPager;
	private LinearLayout groupImagesTitleBar;

	/**
	 * Total image count from the intent, passed to the adapter and used as the denominator of the
	 * position label.
	 */
	private int imagesCount;
	private Long communityId;
	private List<GroupAlbum> albums;
	private ImagePagerAdapter adapter;
	/**
	 * Image id to open on; cleared after the first successful batch so the jump happens only once.
	 */
	private String firstPageUri;
	private SimpleDateFormat dateFormat;

	@Override
	protected int getContentView() {
		return R.layout.activity_group_album;
	}

	@Override
	public void initView() {
		Intent intent = getIntent();
		this.communityId = intent.getLongExtra("communityId", -1);
		this.imagesCount = intent.getIntExtra("imagesCount", 0);
		// Without a community there is nothing to load, so the activity closes at once.
		if (this.communityId == -1) {
			finish();
			return;
		}
		this.firstPageUri = intent.getStringExtra("firstPageUri");
		dateFormat = new SimpleDateFormat(
				getString(R.string.date_time_format), Locale.CHINA);
		groupImagesTimer = (TextView) findViewById(R.id.groupImagesTimer);
		groupImageName = (TextView) findViewById(R.id.groupImageName);
		groupImageCount = (TextView) findViewById(R.id.groupImageCount);
		groupImagesPager = (ViewPager) findViewById(R.id.groupImagesPager);
		groupImagesTitleBar = (LinearLayout) findViewById(R.id.groupImagesTitleBar);

		adapter = new ImagePagerAdapter(new String[] {}, this.imagesCount, this) {

			@Override
			public void getMoreData(LoadCallback callback) {
				// Reading the last element is safe on a non-null list because findAlbums only ever
				// stores non-empty batches.
				findAlbums(
						communityId,
						albums == null ? null : albums.get(albums.size() - 1)
								.getCreateTime().getTime(), callback);
			}

		};
		groupImagesPager.setAdapter(adapter);
		groupImagesPager.setOnPageChangeListener(this);

	}

	/**
	 * 查找群组图片
	 */
	public void findAlbums(final Long communityId, final Long beforeTime,
			final LoadCallback callback) {
		new AbstractHttpAsyncTask(this) {

			@Override
			protected String getRequestMethod() {
				return "get";
			}

			@Override
			protected int getUrlResource() {
				return R.string.findGroupAlbumUrl;
			}

			@Override
			protected List<NameValuePair> getRequestParams() {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("communityId", String
						.valueOf(communityId)));
				// Leaving out beforeTime requests the first batch; otherwise the cursor goes as
				// epoch milliseconds.
				if (beforeTime != null) {
					pairs.add(new BasicNameValuePair("beforeTime", String
							.valueOf(beforeTime)));
				}
				return pairs;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != RESULT_SUCCESS) {
					ToastUtil.showToast(GroupAlbumActivity.this, "获取群组相册图片失败");
				} else if (StringUtil.isNotEmpty(entityStr)) {
					List<GroupAlbum> gas = GsonUtils.fromJson(entityStr,
							new TypeToken<List<GroupAlbum>>() {
							});
					if (!CollectionUtil.isEmpty(gas)) {
						// A null cursor marks a first load, so the list is replaced; otherwise the
						// batch is appended, keeping albums in the order the images were passed
						// on.
						if (beforeTime == null) {
							albums = gas;
						} else {
							albums.addAll(gas);
						}
						String[] images = new String[gas.size()];
						for (int i = 0; i < gas.size(); i++) {
							images[i] = ImageUtil.getOrginalImageUrl(gas.get(i)
									.getImageId(), GroupAlbumActivity.this);
						}
						callback.execute(CallbackResult.SUCCESS, new Object[] { images });
						int curPosition = groupImagesPager.getCurrentItem();
						// Refreshes the labels for the current page, which may have had no album
						// data when it was first shown.
						onPageSelected(curPosition);

						if (albums != null && firstPageUri != null) {
							// Copied then cleared so later batches never jump; the match is
							// against image ids, not built URLs.
							String checkedFistPageUri = firstPageUri;
							firstPageUri = null;
							for (int i = 0; i < albums.size(); i++) {
								if (checkedFistPageUri.equals(albums.get(i)
										.getImageId())) {
									if (groupImagesPager != null) {
										groupImagesPager.setCurrentItem(i);
									}
									break;
								}
							}

						}

					}
				}

			}

		}.execute();
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
		case R.id.pager_image:
			if (groupImagesTitleBar != null) {
				groupImagesTitleBar.setVisibility(groupImagesTitleBar
						.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
			break;
		case R.id.groupImageName:
			int curPos = groupImagesPager.getCurrentItem();
			GroupAlbum album = null;
			// The index check covers pages whose album data has not arrived yet.
			if (albums != null && curPos < albums.size()) {
				album = albums.get(curPos);
			}
			if (album != null) {
				if ("Activity".equals(album.getType())) {
					Intent intent = new Intent(this,
							ActivityDetailActivity.class);
					intent.putExtra("activityId", album.getTargetId());
					startActivity(intent);
				} else if ("News".equals(album.getType())) {

				}
			}
			break;
		case R.id.groupImagesTimer:
			finish();
			break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Shown only once more than one album is loaded. Example: position 2 with imagesCount 10
		// gives "3/10" before addParentheses.
		if (albums != null && albums.size() > 1) {
			groupImageCount.setText(StringUtil
					.addParentheses((position + 1) + "/" + imagesCount));
		}
		GroupAlbum album = null;
		if (albums != null && position < albums.size()) {
			album = albums.get(position);
		}
		if (album != null) {
			// Formatted with the date_time_format pattern in the Chinese locale.
			groupImagesTimer.setText(dateFormat.format(album.getCreateTime()));
			groupImageName.setText(album.getName());
		}
	}

}
