/*
 * Lists donations for the community id passed in, loading pages from DonateService into a
 * pull-to-load list. The adapter's reload and load-more methods fetch page 1 or the current page,
 * and updateContent replaces or extends the shared model list and moves the page counter. Each row
 * carries group and donation ids in view tags, which the click listeners read to open the group
 * home or the donation detail screen.
 */
package org.galdarix.activitys.donate;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.bean.DonateInfo;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.DonateService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class DonateListActivity extends BaseListViewActivity {

	/**
	 * Rows shown by the adapter; null until the first updateContent, then cleared and refilled
	 * rather than replaced.
	 */
	private List<DonateInfo> model;
	private DonateAdapter listAdapter;
	/**
	 * Defaults to 0 when the intent has no "communityId"; it is sent with every page request.
	 */
	private long groupId;

	@Override
	public void initView() {
		super.initView();
		groupId = getIntent().getLongExtra("communityId", 0);
		listAdapter = new DonateAdapter(this);
		listView.setAdapter(listAdapter);

		final ListViewPullToAutoLoadManager autoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this,
				listViewContainer);

		// Posting defers the first reload until the current main-thread message, this setup
		// included, has finished.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				autoLoadManager.fireReload4NotPull();
			}
		});

	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.title_donate);
	}

	private void fillItem(final View view, DonateInfo d) {
		DonateViewHolder vh = (DonateViewHolder) view.getTag();
		YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(d.getGroupIcon(), "_80x80", this), vh.groupIcon);
		vh.groupName.setText(d.getGroupName());
		vh.description.setText(d.getDescription());
		vh.address.setText(d.getAddress());
		WidgetUtil.setDistance(vh.distance, d.getDistance());
		WidgetUtil.setGroupType(vh.groupCertifiedFlag, d.getGroupFlag());

		// The click listeners cast these tags back to Long; a recycled row gets its tags
		// overwritten here.
		vh.groupName.setTag(d.getGroupId());
		vh.groupIcon.setTag(d.getGroupId());
		vh.detailContainer.setTag(d.getId());
	}

	/**
	 * Wires the shared listeners once per created view, not on every bind.
	 */
	private View createDonateView() {
		View view = getLayoutInflater().inflate(R.layout.list_item_donate, null);
		DonateViewHolder vh = new DonateViewHolder(view);
		view.setTag(vh);
		vh.groupIcon.setOnClickListener(viewGroupClickListener);
		vh.groupName.setOnClickListener(viewGroupClickListener);
		vh.detailContainer.setOnClickListener(viewDetailClickListener);
		return view;
	}

	private View.OnClickListener viewDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long id = (Long) v.getTag();
			viewDetail(id);
		}
	};

	private void viewDetail(Long id) {
		Intent it = new Intent(this, DonateDetailActivity.class);
		it.putExtra("donate.view.detail.id", id);
		startActivity(it);
	}

	private View.OnClickListener viewGroupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long groupId = (Long) v.getTag();
			viewGroup(groupId);
		}
	};

	private void viewGroup(Long id) {
		Intent intent = new Intent(this, GroupHomeActivity.class);
		intent.putExtra("groupId", id);
		startActivity(intent);
	}

	@Override
	public void doOnClick(View view) {

	}

	private class DonateAdapter extends SupportPullToLoadAdapter {

		DonateAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			// One extra position for the loading footer, only when there is data: 3 donations give
			// a count of 4, with position 3 as the footer; a null or empty model gives 0 and no
			// footer.
			return CollectionUtil.isEmpty(model) ? 0 : model.size() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the footer, so it is never handed back as a convertView for a donation
			// row.
			return position == getCount() - 1 ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				return super.getBottomLoadingView();
			}

			if (convertView == null) {
				convertView = createDonateView();
			}

			// Position is below model.size() here, since the last position went to the footer.
			fillItem(convertView, model.get(position));
			return convertView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			if (result == null) {
				result = Collections.emptyList();
			}

			if (model == null) {
				model = new ArrayList<DonateInfo>();
			}

			// A reload has already fetched page 1, so the next load-more asks for page 2; each
			// append then adds one, e.g. after a reload and two appends page is 4.
			if (!isAppend) {
				model.clear();
				this.page = 2;
			} else {
				this.page++;
			}

			model.addAll((List<DonateInfo>) result);
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// Requests the page held in the adapter's counter, which updateContent advances.
			DonateService.getInstance().loadDonateList(DonateListActivity.this, page, groupId, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					// The result code is passed on as received. On success obj[0] is the list; on
					// error it is the message, so no list is passed.
					List<?> data = result == CallbackResult.SUCCESS ? (List<?>) obj[0] : null;
					callback.execute(result, data);
				}
			});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			DonateService.getInstance().loadDonateList(DonateListActivity.this, 1, groupId, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					List<?> data = result == CallbackResult.SUCCESS ? (List<?>) obj[0] : null;
					// Unlike load-more, a failed reload also shows an error toast before passing
					// the result on.
					if (result != CallbackResult.SUCCESS) {
						ToastUtil.showToast(DonateListActivity.this, getString(R.string.error_load_data));
					}
					callback.execute(result, data);
				}
			});
		}

	}

}
