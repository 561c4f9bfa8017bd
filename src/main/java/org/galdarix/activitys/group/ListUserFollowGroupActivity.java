/*
 * Shows a paged, pull-to-load list of the groups one user is related to, using the userId and
 * relatedType extras, and lets the viewer follow a group or open its home page. ListAdapter asks
 * loadData for page 1 on reload and for the adapter's current page on auto-load, and updateContent
 * stores each result in the shared model list. fillItem binds each row from a GroupInfo, and the
 * follow button is enabled unless relateType is 1 or 2. A successful follow, or a follow change
 * reported back from GroupHomeActivity, rewrites relateType on the matching item and refreshes the
 * adapter.
 */
package org.galdarix.activitys.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GroupInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.GroupFollowService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.BaseViewHolder;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class ListUserFollowGroupActivity extends BaseListViewActivity {

	/**
	 * Read from the userId extra; -1 means the extra was absent.
	 */
	private Long userId;

	/**
	 * Passed to the service as the relation filter; "join" also picks the join title in
	 * getActivityTitle.
	 */
	private String type = null;

	private ListAdapter listAdapter;

	/**
	 * Backing rows for listAdapter. It stays null until the first result arrives, and items are
	 * mutated in place when follow state changes.
	 */
	private List<GroupInfo> model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		userId = getIntent().getLongExtra("userId", -1l);

		type = getIntent().getStringExtra("relatedType");

		// When either extra is missing the activity finishes, and initView then loads nothing; -1
		// is the default that marks a missing userId.
		if (type == null || userId == -1l) {
			finish();
		}
		super.onCreate(savedInstanceState);

	}

	@Override
	public void initView() {
		super.initView();
		// onCreate may already have called finish for missing extras, so the list and its loader
		// are not built.
		if (isFinishing()) {
			return;
		}
		listAdapter = new ListAdapter(this);
		listView.setAdapter(listAdapter);
		final ListViewPullToAutoLoadManager loadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this,
				listViewContainer);
		// Posting defers the first reload until after the current message, so the adapter and the
		// load manager are fully wired before loading starts.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				loadManager.fireReload4NotPull();
			}

		});
	}

	private void loadData(int page, LoadCallback callback) {
		String[] loc = getSp().getLngLat();
		// getLngLat yields a two-element array, and the service receives the second element before
		// the first.
		GroupFollowService.getInstance().findUserFollows(this, userId, type, page, loc[1], loc[0], callback);
	}

	@Override
	public void doOnClick(View view) {
	}

	private class ListAdapter extends SupportPullToLoadAdapter {

		ListAdapter(Activity act) {
			super(act);
		}

		@Override
		public int getCount() {
			// one extra row for the bottom loading view
			return model == null ? 0 : model.size() + 1;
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
		public int getItemViewType(int position) {
			// The last position is the footer, type 1, so with an empty model the single row at
			// position 0 is the loading view.
			return (position == getCount() - 1) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		protected boolean locateBeforeReload() {
			return defaultNeedReLocateCheck();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == getCount() - 1) {
				return super.getBottomLoadingView();
			} else {
				if (convertView == null) {
					convertView = createItemView();
				}
				// Recycled rows always come from createItemView, so their tag already holds a
				// GroupViewHolder.
				fillItem(convertView, model.get(position));
			}
			return convertView;
		}

		@Override
		public void updateContent(List<?> result, boolean isAppend) {
			if (model == null) {
				model = new ArrayList<GroupInfo>();
			}
			if (result == null) {
				result = Collections.emptyList();
			}
			// A reload replaces the rows and a page load appends. For example, 10 rows plus a page
			// of 10 gives 20, but a reload of 10 gives 10.
			if (!isAppend) {
				model.clear();
			}
			// A null result becomes an empty list, so a failed or empty load still leaves a
			// non-null model.
			model.addAll((List<GroupInfo>) result);
		}

		@Override
		public void getMoreDataFromServer(final ListLoadCallback callback) {
			// page is the adapter's inherited page value, and false tells the shared result
			// handler to append.
			loadData(page, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, false, result, obj);
				}
			});
		}

		@Override
		public void reloadDataFromServer(final ListLoadCallback callback) {
			// A reload always fetches page 1, and true tells the shared result handler to replace.
			loadData(1, new LoadCallback() {
				@Override
				public void execute(CallbackResult result, Object... obj) {
					defaultProcessLoadResult(callback, true, result, obj);
				}
			});
		}

	}

	private void fillItem(View view, GroupInfo groupInfo) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();

		YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(groupInfo.getIconId(), this), holder.icon);

		WidgetUtil.setText(holder.name, groupInfo.getName());

		WidgetUtil.setGroupType(holder.certifiedFlag, groupInfo.getType());

		StringBuilder news = new StringBuilder();
		news.append(WidgetUtil.getTimeBefore(this, groupInfo.getLatestMessageAt())).append(" ")
				.append(StringUtil.isEmpty(groupInfo.getLatestMessage()) ? getString(R.string.no_trends) : groupInfo.getLatestMessage());

		WidgetUtil.setText(holder.news, news.toString());

		// The first two entries of the distance array fill the third and fourth template
		// parameters.
		String[] distance = WidgetUtil.getDistance(this, groupInfo.getDistance());
		String baseInfo = getString(R.string.around_group_base_info);
		baseInfo = StringUtil.replaceParams(baseInfo, groupInfo.getMemberNumber(), groupInfo.getFollowedUserNumber(), distance[0], distance[1]);
		// The template is parsed as HTML, so it may carry markup around the counts.
		WidgetUtil.setText(holder.info, Html.fromHtml(baseInfo));

		// Relate types 1 and 2 mean the group is already followed, and any other value shows an
		// active follow button.
		if ((groupInfo.getRelateType() == 1) || (groupInfo.getRelateType() == 2)) {
			toggleBtn(holder.followBtn, false);
		} else {
			// followGroupListener reads this tag back as the GroupInfo to follow.
			holder.followBtn.setTag(groupInfo);

			toggleBtn(holder.followBtn, true);
		}

		// viewGroupListener reads this tag back as a Long group id.
		holder.infoContainer.setTag(groupInfo.getId());

	}

	private void toggleBtn(Button btn, boolean enable) {
		if (enable) {
			btn.setBackgroundResource(R.drawable.orange_button);
			btn.setClickable(true);
			btn.setText(R.string.add_group);
		} else {
			btn.setBackgroundResource(R.drawable.dark_grey_button);
			btn.setClickable(false);
			btn.setText(getString(R.string.has_followed));
		}
	}

	private class GroupViewHolder extends BaseViewHolder {
		final ImageView icon = getIV(R.id.aroundGroupIcon);
		final TextView name = getTV(R.id.aroundGroupName);
		final ImageView certifiedFlag = getIV(R.id.aroundGroupListCertifiedFlag);
		final TextView news = getTV(R.id.aroundGroupNews);
		final TextView info = getTV(R.id.aroundGroupInfo);
		final View infoContainer = get(R.id.aroundGroupGroupViewContainer);
		final Button followBtn;

		public GroupViewHolder(View vg) {
			super(vg);
			followBtn = (Button) vg.findViewById(R.id.aroundGroupAddGroupBtn);
		}

	}

	@Override
	protected String getActivityTitle() {
		return "join".equals(type) ? getString(R.string.join_group) : getString(R.string.follow_group);
	}

	private View createItemView() {
		View vg = getLayoutInflater().inflate(R.layout.list_item_around_group, null);
		GroupViewHolder vh = new GroupViewHolder(vg);
		// Listeners are attached once per inflated row, and the per-row data reaches them through
		// view tags set in fillItem.
		vh.infoContainer.setOnClickListener(viewGroupListener);
		vh.followBtn.setOnClickListener(followGroupListener);
		vg.setTag(vh);
		return vg;
	}

	private View.OnClickListener followGroupListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			followGroup(v, (GroupInfo) v.getTag());
		}
	};

	private void followGroup(final View view, final GroupInfo group) {
		FollowService.getInstance().addFollow(this, group.getId(), Constants.TYPE_COMMUNITY, new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... obj) {
				if (result == CallbackResult.SUCCESS) {
					// Setting relateType to 1 makes the next fillItem show this row's button as
					// followed.
					group.setRelateType(1);
					listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 查看圈子详情
	 * 
	 * @param groupId
	 */
	private void viewGroup(Long groupId) {
		Intent intent = new Intent(this, GroupHomeActivity.class);
		intent.putExtra("groupId", groupId);
		startActivityForResult(intent, Constants.RequestCode.VIEW_GROUP.value);
	}

	private View.OnClickListener viewGroupListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewGroup((Long) v.getTag());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// GroupHomeActivity reports the group id and its new follow state, which are applied to
		// the loaded rows.
		if (resultCode == RESULT_OK && requestCode == Constants.RequestCode.VIEW_GROUP.value) {
			long groupId = data.getLongExtra("groupId", -1);
			boolean isFollow = data.getBooleanExtra("isFollow", false);
			onGroupFollowStatusChanged(groupId, isFollow);
		}
	}

	private void onGroupFollowStatusChanged(long groupId, boolean isFollow) {
		if (model != null) {
			for (GroupInfo g : model) {
				if (g.getId() == groupId) {
					// For example, isFollow=false sets -1, so the row's button becomes active
					// again after the refresh. The loop stops at the first matching id.
					g.setRelateType(isFollow ? 1 : -1);
					listAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
