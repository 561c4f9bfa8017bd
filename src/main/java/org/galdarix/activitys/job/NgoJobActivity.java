/*
 * Lists jobs fetched page by page through JobService with "NGO" as the type and an optional
 * community id taken from the intent. ListViewPullToAutoLoadManager drives JobAdapter:
 * reloadDataFromServer asks for page 1, getMoreDataFromServer asks for the adapter's current page,
 * and updateContent merges each result into model and advances the page counter. createJobView
 * builds rows with a JobViewHolder in the view tag, and fillItem fills them and stores group and
 * job ids in view tags. The shared click listeners read those ids back to open GroupHomeActivity
 * or JobDetailActivity for the tapped row.
 */
package org.galdarix.activitys.job;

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
import org.galdarix.bean.JobInfo;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.JobService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class NgoJobActivity extends BaseListViewActivity {

	private JobAdapter listAdapter;

	/**
	 * Null until the first updateContent; getCount treats null and empty alike as zero rows.
	 */
	private List<JobInfo> model;

	private long groupId;
	
	@Override
	public void initView() {
		super.initView();
		// The default of 0 means no community; only a positive id switches the title to the
		// hiring-info string. The value is passed to every loadJobList call.
		groupId = getIntent().getLongExtra("communityId", 0l);
		if(groupId > 0) {
			setActivityTitle(getString(R.string.hire_info));
		}
		listAdapter = new JobAdapter(this);
		listView.setAdapter(listAdapter);
		final ListViewPullToAutoLoadManager autoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
		// Posted so the first reload runs after initView has returned.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				autoLoadManager.fireReload4NotPull();
			}
		});
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.job_ngo_title);
	}

	@Override
	public void doOnClick(View view) {
		// nothing to do
	}

	private void fillItem(View view, JobInfo job){
		JobViewHolder vh = (JobViewHolder) view.getTag();
		// The icon URL is requested with a "_42x42" size suffix through ImageUtil.
		YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(job.getGroupIcon(), "_42x42", this), vh.groupIcon);
		vh.groupName.setText(job.getGroupName());
		vh.jobTitle.setText(job.getJobTitle());
		vh.salary.setText(job.getSalary());
		WidgetUtil.setTimeBefore(vh.publishAt, job.getPublishAt());
		StringBuilder info = new StringBuilder();
		// Builds one description line from three parts. A null vacancy count or one below 1 gives
		// the unlimited-headcount phrase; otherwise, for example, 3 gives the headcount phrase
		// with 3. The education and experience values are swapped for fixed phrases only when they
		// equal the "no limit" markers compared here.
		if(job.getVacancies() == null || job.getVacancies() < 1) {
			info.append("招聘人数无限制  ");
		}else{
			info.append("招聘").append(job.getVacancies()).append("人  ");
		}
		if("无限制".equalsIgnoreCase(job.getEduBackground())){
			info.append("学历无限制").append("  ");
		}else{
			info.append(job.getEduBackground()).append("  ");
		}
		if("无要求".equalsIgnoreCase(job.getJobLimit())){
			info.append("工作经验无限制");
		}else{
			info.append(job.getJobLimit());
		}
		vh.description.setText(info.toString());
		vh.address.setText(job.getAddress());
		WidgetUtil.setDistance(vh.distance, job.getDistance());
		WidgetUtil.setGroupType(vh.groupFlag, job.getGroupFlag());
		// Ids are written on every fill because rows are recycled; the click listeners read these
		// tags back, so a reused row opens the item it currently shows.
		vh.groupIcon.setTag(job.getGroupId());
		vh.groupContainer.setTag(job.getGroupId());
		vh.detailContainer.setTag(job.getId());
	}
	
	private View createJobView() {
		View view = getLayoutInflater().inflate(R.layout.list_item_job, null);
		JobViewHolder vh = new JobViewHolder(view);
		view.setTag(vh);
		// Set once per new view so every row shows both flags; fillItem later overwrites the group
		// flag with job.getGroupFlag().
		vh.groupFlag.setVisibility(View.VISIBLE);
		WidgetUtil.setGroupType(vh.groupFlag, "NGO");
		vh.jobFlag.setVisibility(View.VISIBLE);
		vh.groupIcon.setOnClickListener(viewGroupClickListener);
		vh.groupContainer.setOnClickListener(viewGroupClickListener);
		vh.detailContainer.setOnClickListener(viewJobClickListener);
		return view;
	}

	private View.OnClickListener viewJobClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Long job id written by fillItem.
			Long jobId = (Long)v.getTag();
			viewJob(jobId);
		}
	};
	
	private View.OnClickListener viewGroupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long groupId = (Long) v.getTag();
			viewGroup(groupId);
		}
	};
	
	private void viewJob(Long id) {
		Intent it = new Intent(NgoJobActivity.this, JobDetailActivity.class);
		it.putExtra("job.view.detail.id", id);
		startActivity(it);
	}

	private void viewGroup(Long id) {
		Intent intent = new Intent(this, GroupHomeActivity.class);
		intent.putExtra("groupId", id);
		startActivity(intent);
	}

	private class JobAdapter extends SupportPullToLoadAdapter {

		JobAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public int getCount() {
			// Adds one slot for the loading footer; an empty or null model gives 0, so no footer
			// appears. For example, 10 jobs give 11 rows, with the footer at position 10.
			return CollectionUtil.isEmpty(model) ? 0 : model.size() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the footer and type 0 a job row, keeping the two kinds of view in separate
			// recycling pools.
			return position == getCount() - 1 ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a JobInfo; getView reads rows from model by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position == getCount() - 1) {// bottom
				view = super.getBottomLoadingView();
			} else {
				view = convertView;
				if (view == null) {
					view = createJobView();
				}
				fillItem(view, model.get(position));
			}
			return view;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			// A null result, such as the null data handed on after a failed load, is treated as an
			// empty page.
			if (result == null) {
				result = Collections.emptyList();
			}
			if (model == null) {
				model = new ArrayList<JobInfo>();
			}
			// After a reload, page 1 is in the model, so the next page to request is 2; each
			// append moves the counter one further, e.g. a reload then two appends leave page at
			// 4.
			if (!isAppend) {
				model.clear();
				page = 2;
			} else {
				page++;
			}
			@SuppressWarnings("unchecked")
			List<JobInfo> data = (List<JobInfo>) result;
			model.addAll(data);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			JobService.getInstance().loadJobList(NgoJobActivity.this, page, "NGO", groupId, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... args) {
					// Only a SUCCESS result's first argument is read as the list; on failure null
					// is passed on without a toast, unlike the reload path.
					List<JobInfo> data = result == CallbackResult.SUCCESS ? (List<JobInfo>) args[0] : null;
					callback.execute(result, data);
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			// Always requests page 1 and shows the load-error toast on failure before passing the
			// result on.
			JobService.getInstance().loadJobList(NgoJobActivity.this, 1, "NGO", groupId, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... args) {
					List<JobInfo> data = result == CallbackResult.SUCCESS ? (List<JobInfo>) args[0] : null;
					if (result != CallbackResult.SUCCESS) {
						ToastUtil.showToast(NgoJobActivity.this, getString(R.string.error_load_data));
					}
					callback.execute(result, data);
				}
			});
		}
	}
}
