/*
 * Shows the users who agreed to a news item, for the news id passed in the intent. initView makes
 * a single NewsService.loadAgreeUsers call, and its callback replaces userList and refreshes the
 * adapter. The adapter always adds a loading footer row. With no users it shows one stub row with
 * a "no agree" message. Otherwise it shows one row per user, and tapping a row opens that user's
 * profile.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.NewsService;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class NewsVolunteerManageActivity extends BaseListViewActivity {

	private Long newsId;
	private NewsService newsService;
	private List<UserInfo> userList = new ArrayList<UserInfo>();
	/**
	 * Replaces the whole list with the delivered data and redraws; the result value is not
	 * checked.
	 */
	private ListLoadCallback callback = new ListLoadCallback() {
		public void execute(CallbackResult result, List<?> data) {
			userList = (List<UserInfo>) data;
			Log.v("userlist", userList.toString());
			listAdapter.notifyDataSetChanged();
		}
	};
	private VolunteerListAdapter listAdapter;

	public void initView() {
		super.initView();

		// Falls back to 0 when the intent has no "newsId" extra.
		newsId = getIntent().getLongExtra("newsId", 0L);
		newsService = NewsService.getInstance();
		listAdapter = new VolunteerListAdapter();
		listView.setAdapter(listAdapter);
		newsService.loadAgreeUsers(this, newsId, false, callback);

	}


	private class VolunteerListAdapter extends SupportPullToLoadAdapter {

		VolunteerListAdapter() {
			super(NewsVolunteerManageActivity.this);
		}

		@Override
		public int getCount() {
			// Always counts the footer, plus one stub row when the list is empty: 0 users give 2,
			// and 3 users give 4.
			return userList.size() == 0 ? 2 : userList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				// 最后一个项目，返回固定的(加载中的)View
				return getBottomLoadingView();
			}

			if (userList == null || userList.size() < 1) {
				// A recycled TextView is taken to be the empty stub and is returned as is.
				if (convertView != null && convertView instanceof TextView) {
					return convertView;
				} else {
					return WidgetUtil.getStub4Empty(getLayoutInflater(), getString(R.string.activity_no_agree));
				}
			} else {
				// Recycles only views whose tag is a VolunteerViewHolder, so a recycled stub or
				// footer is never filled as a user row.
				if (convertView == null || !(convertView.getTag() instanceof VolunteerViewHolder)) {
					convertView = createUserItem(userList.get(position));
				}

				// 将各个领域值填充到View中
				fillUserInfo(convertView, userList.get(position));
			}
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {

		}

		@Override
		public void getMoreDataFromServer(ListLoadCallback callback) {

		}

		@Override
		public void reloadDataFromServer(ListLoadCallback callback) {

		}

	}

	public void doOnClick(View view) {
		switch (view.getId()) {
		}
	}

	private class VolunteerViewHolder {
		ImageView imageView;
		TextView name;
		TextView time;
		View certified;
		View student;
		ImageView sexView;
		UserInfo user;

		VolunteerViewHolder(View vg) {
			imageView = (ImageView) vg.findViewById(R.id.activityVolunteerItemIcon);
			name = (TextView) vg.findViewById(R.id.activityVolunteerItemName);
			time = (TextView) vg.findViewById(R.id.activityVolunteerItemTimeBefore);
			certified = vg.findViewById(R.id.activityVolunteerItemCertified);
			student = vg.findViewById(R.id.activityVolunteerItemStudent);
			sexView = (ImageView) vg.findViewById(R.id.activityVolunteerItemSex);
			// The item layout's checkbox is hidden on this screen.
			vg.findViewById(R.id.checkbox).setVisibility(View.GONE);
		}
	}

	private View createUserItem(final UserInfo userInfo) {
		View vg = getLayoutInflater().inflate(R.layout.list_item_activity_volunteer, null);
		final VolunteerViewHolder vh = new VolunteerViewHolder(vg);
		vh.user = userInfo;
		vg.setTag(vh);
		// The listener reads vh.user when clicked, and fillUserInfo updates vh.user, so a recycled
		// row opens the user it currently shows.
		vg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewUser(vh.user.getId());
			}
		});
		return vg;
	}

	private void fillUserInfo(View v, UserInfo user) {
		VolunteerViewHolder vh = (VolunteerViewHolder) v.getTag();
		// Keeps the holder's user in step with the row so the click listener from createUserItem
		// opens the right profile.
		vh.user = user;
		YGMApplication.displayIcon(ImageUtil.getImageUrl(user.getIconId(), this), vh.imageView);
		vh.imageView.setTag(user.getId());
		WidgetUtil.setText(vh.name, user.getUserName());
		WidgetUtil.setTimeBefore(vh.time, user.getApplyAt());
		WidgetUtil.toggleByFlagMatch(vh.certified, FlagUtil.CERTIFIED, user.getFlag());
		WidgetUtil.toggleByFlagMatch(vh.student, FlagUtil.STUDENT, user.getFlag());
		WidgetUtil.setSexIcon(vh.sexView, user.getSex());
	}

	private void viewUser(Long userId) {
		Intent intent = new Intent(this, ViewUserActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	protected String getActivityTitle() {
		return getString(R.string.news_volunteer_manage);
	}
}
